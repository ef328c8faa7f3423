/*
 * Request with name, decimal target, weight and colour string for an allowance.
 */
package be.fendador.allowanceplanner.dto;

public record CreateAllowanceRequest(String name, double target, double weight, String colour) {}
