/*
 * Allowance view with decimal target and progress; Jackson always writes every field.
 */
package be.fendador.allowanceplanner.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.ALWAYS)
public record AllowanceDto(int id, String name, double target, double progress, double weight, String colour) {}
