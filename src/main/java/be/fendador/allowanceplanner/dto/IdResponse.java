/*
 * Response body holding a single integer id.
 */
package be.fendador.allowanceplanner.dto;

public record IdResponse(int id) {}
