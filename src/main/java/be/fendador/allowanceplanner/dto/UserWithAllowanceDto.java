/*
 * User view pairing id and name with a decimal allowance amount.
 */
package be.fendador.allowanceplanner.dto;

public record UserWithAllowanceDto(int id, String name, double allowance) {}
