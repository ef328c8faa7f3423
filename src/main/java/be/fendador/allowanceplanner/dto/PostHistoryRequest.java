/*
 * Request recording a history entry with a decimal amount and a description.
 */
package be.fendador.allowanceplanner.dto;

public record PostHistoryRequest(double allowance, String description) {}
