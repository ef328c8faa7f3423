/*
 * Task view with decimal reward and nullable assigned; Jackson writes every field, nulls included.
 */
package be.fendador.allowanceplanner.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.ALWAYS)
public record TaskDto(int id, String name, double reward, Integer assigned, String schedule) {}
