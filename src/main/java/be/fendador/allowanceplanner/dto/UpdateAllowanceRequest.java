/*
 * Allowance update request; when the id is 0 the service reads only weight.
 */
package be.fendador.allowanceplanner.dto;

public record UpdateAllowanceRequest(String name, double target, double weight, String colour) {}
