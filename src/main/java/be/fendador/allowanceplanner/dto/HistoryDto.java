/*
 * History entry view with a decimal amount, an Instant timestamp and a description.
 */
package be.fendador.allowanceplanner.dto;

import java.time.Instant;

public record HistoryDto(double allowance, Instant timestamp, String description) {}
