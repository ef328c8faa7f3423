/*
 * Request item setting one allowance's weight; id 0 targets the user's default.
 */
package be.fendador.allowanceplanner.dto;

public record BulkUpdateAllowanceRequest(int id, double weight) {}
