/*
 * Minimal user view holding only an id and a name.
 */
package be.fendador.allowanceplanner.dto;

public record UserDto(int id, String name) {}
