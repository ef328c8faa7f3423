/*
 * Response body holding a single error message string.
 */
package be.fendador.allowanceplanner.dto;

public record ErrorResponse(String error) {}
