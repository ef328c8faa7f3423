/*
 * Moves saved balance between two allowance rows of the same user, in rounded hundredths. Checks
 * run in a fixed order: same id, positive amount, both rows exist, same owner, destination not yet
 * full, then enough funds in the source. The first failed check returns a TransferResult with a
 * status and message instead of throwing, and no balance changes. The amount moved is capped at
 * the destination's remaining gap.
 */
package be.fendador.allowanceplanner.service;

import be.fendador.allowanceplanner.dto.TransferRequest;
import be.fendador.allowanceplanner.entity.Allowance;
import be.fendador.allowanceplanner.repository.AllowanceRepository;

import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TransferService {

    private final AllowanceRepository allowanceRepository;

    public TransferService(AllowanceRepository allowanceRepository) {
        this.allowanceRepository = allowanceRepository;
    }

    @Transactional
    public TransferResult transfer(TransferRequest request) {
        // A transfer to the same id succeeds at once, without checking the amount or whether the
        // id exists.
        if (request.from() == request.to()) {
            return TransferResult.success();
        }
        // 0.004 rounds to 0 and is rejected below as not positive.
        int amountCents = (int) Math.round(request.amount() * 100);
        if (amountCents <= 0) {
            return TransferResult.badRequest("amount must be positive");
        }
        Optional<Allowance> fromOpt = allowanceRepository.findById(request.from());
        if (fromOpt.isEmpty()) {
            return TransferResult.notFound();
        }
        Optional<Allowance> toOpt = allowanceRepository.findById(request.to());
        if (toOpt.isEmpty()) {
            return TransferResult.notFound();
        }
        Allowance from = fromOpt.get();
        Allowance to = toOpt.get();
        if (from.getUserId() != to.getUserId()) {
            return TransferResult.badRequest("Allowances do not belong to the same user");
        }
        long remainingTo = to.getTarget() - to.getBalance();
        if (remainingTo <= 0) {
            return TransferResult.badRequest("target already reached");
        }
        // never transfer more than what the destination still needs
        int transfer = amountCents;
        // Example: target 1000, balance 800, amount 5.00 scales to 500, which is cut to 200; the
        // source funds are then checked against 200, not 500.
        if (transfer > remainingTo) {
            transfer = (int) remainingTo;
        }
        if (from.getBalance() < transfer) {
            return TransferResult.badRequest("Insufficient funds in source allowance");
        }
        // Both balances change only after every check has passed, and the transaction keeps the
        // two saves together.
        from.setBalance(from.getBalance() - transfer);
        to.setBalance(to.getBalance() + transfer);
        allowanceRepository.save(from);
        allowanceRepository.save(to);
        return TransferResult.success();
    }

    /**
     * Outcome value pairing a status with a message; success and notFound use fixed messages,
     * while badRequest takes one from its caller.
     */
    public record TransferResult(Status status, String message) {
        public enum Status { SUCCESS, BAD_REQUEST, NOT_FOUND }

        public static TransferResult success() {
            return new TransferResult(Status.SUCCESS, "Transfer successful");
        }

        public static TransferResult badRequest(String message) {
            return new TransferResult(Status.BAD_REQUEST, message);
        }

        public static TransferResult notFound() {
            return new TransferResult(Status.NOT_FOUND, "Allowance not found");
        }
    }
}
