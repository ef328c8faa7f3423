/*
 * Request carrying a decimal amount and a description to add to an allowance.
 */
package be.fendador.allowanceplanner.dto;

public record AddAllowanceAmountRequest(double amount, String description) {}
