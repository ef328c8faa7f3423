/*
 * Request moving a decimal amount from one allowance id to another.
 */
package be.fendador.allowanceplanner.dto;

public record TransferRequest(int from, int to, double amount) {}
