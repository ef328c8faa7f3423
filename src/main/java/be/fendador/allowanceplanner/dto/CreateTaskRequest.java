/*
 * Task request whose reward and assigned are nullable; the service treats a null reward as zero.
 */
package be.fendador.allowanceplanner.dto;

public record CreateTaskRequest(String name, Double reward, Integer assigned, String schedule) {}
