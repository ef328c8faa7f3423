/*
 * Response body holding a single informational message string.
 */
package be.fendador.allowanceplanner.dto;

public record MessageResponse(String message) {}
