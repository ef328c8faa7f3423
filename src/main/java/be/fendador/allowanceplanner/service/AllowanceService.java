/*
 * Manages a user's savings allowances: decimal amounts from requests are stored as rounded
 * hundredths, and the user row acts as a default allowance with id 0 whose balance and weight live
 * on the user. Reads turn hundredths back into decimals through toDto or an inline default entry.
 * addAllowanceAmount credits one allowance up to its target and passes any overflow to
 * addDistributedReward, which splits it by weight across the user's allowances and leaves the rest
 * on the default balance. addAllowanceAmount, completeAllowance and addHistory each write a
 * History row stamped in epoch seconds.
 */
package be.fendador.allowanceplanner.service;

import be.fendador.allowanceplanner.dto.AddAllowanceAmountRequest;
import be.fendador.allowanceplanner.dto.AllowanceDto;
import be.fendador.allowanceplanner.dto.BulkUpdateAllowanceRequest;
import be.fendador.allowanceplanner.dto.CreateAllowanceRequest;
import be.fendador.allowanceplanner.dto.HistoryDto;
import be.fendador.allowanceplanner.dto.PostHistoryRequest;
import be.fendador.allowanceplanner.dto.UpdateAllowanceRequest;
import be.fendador.allowanceplanner.entity.Allowance;
import be.fendador.allowanceplanner.entity.History;
import be.fendador.allowanceplanner.entity.User;
import be.fendador.allowanceplanner.repository.AllowanceRepository;
import be.fendador.allowanceplanner.repository.HistoryRepository;
import be.fendador.allowanceplanner.repository.UserRepository;
import be.fendador.allowanceplanner.util.ColourUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AllowanceService {

    private final AllowanceRepository allowanceRepository;
    private final UserRepository userRepository;
    private final HistoryRepository historyRepository;

    public AllowanceService(AllowanceRepository allowanceRepository,
                            UserRepository userRepository,
                            HistoryRepository historyRepository) {
        this.allowanceRepository = allowanceRepository;
        this.userRepository = userRepository;
        this.historyRepository = historyRepository;
    }

    // --- Get all allowances for a user, including the default (id=0) entry ---

    public List<AllowanceDto> getUserAllowances(int userId) {
        // orElseThrow makes an unknown user throw NoSuchElementException; otherwise the default
        // entry is always at index 0, followed by the allowance rows in ascending id order.
        User user = userRepository.findById(userId).orElseThrow();
        List<AllowanceDto> result = new ArrayList<>();
        // A stored balance of 1234 becomes progress 12.34; the default entry has no target, name
        // or colour.
        result.add(new AllowanceDto(0, "", 0, user.getBalance() / 100.0, user.getWeight(), ""));
        List<Allowance> allowances = allowanceRepository.findByUserIdOrderByIdAsc(userId);
        for (Allowance a : allowances) {
            result.add(toDto(a));
        }
        return result;
    }

    public Optional<AllowanceDto> getUserAllowanceById(int userId, int allowanceId) {
        // Id 0 maps to the user row, so an unknown user gives an empty result here instead of
        // throwing.
        if (allowanceId == 0) {
            return userRepository.findById(userId)
                    .map(u -> new AllowanceDto(0, "", 0, u.getBalance() / 100.0, u.getWeight(), ""));
        }
        // Matching on user id as well means another user's allowance id also gives an empty
        // result.
        return allowanceRepository.findByIdAndUserId(allowanceId, userId).map(this::toDto);
    }

    // --- Create ---

    @Transactional
    public int createAllowance(int userId, CreateAllowanceRequest request) {
        int colour = ColourUtil.convertStringToColour(request.colour());
        Allowance allowance = new Allowance();
        allowance.setUserId(userId);
        allowance.setName(request.name());
        // Target 12.345 scales to 1234.5 and Math.round gives 1235; weight is stored unscaled.
        allowance.setTarget(Math.round(request.target() * 100));
        allowance.setWeight(request.weight());
        allowance.setColour(colour);
        // The instance returned by save carries the generated id.
        allowance = allowanceRepository.save(allowance);
        return allowance.getId();
    }

    // --- Delete ---

    @Transactional
    public boolean deleteAllowance(int userId, int allowanceId) {
        // Counting first lets the caller tell a missing or foreign allowance (false) apart from a
        // deleted one; the derived delete runs inside this method's transaction.
        int count = allowanceRepository.countByIdAndUserId(allowanceId, userId);
        if (count == 0) return false;
        allowanceRepository.deleteByIdAndUserId(allowanceId, userId);
        return true;
    }

    // --- Update ---

    @Transactional
    public boolean updateAllowance(int userId, int allowanceId, UpdateAllowanceRequest request) {
        // Name, target and colour in the request are ignored for id 0, and an unknown user throws
        // instead of returning false.
        if (allowanceId == 0) {
            // Default (uncategorized) allowance: only weight is used
            User user = userRepository.findById(userId).orElseThrow();
            user.setWeight(request.weight());
            userRepository.save(user);
            return true;
        }
        Optional<Allowance> opt = allowanceRepository.findByIdAndUserId(allowanceId, userId);
        // False when the id does not exist or belongs to another user.
        if (opt.isEmpty()) return false;
        int colour = ColourUtil.convertStringToColour(request.colour());
        Allowance allowance = opt.get();
        allowance.setName(request.name());
        allowance.setTarget(Math.round(request.target() * 100));
        allowance.setWeight(request.weight());
        allowance.setColour(colour);
        allowanceRepository.save(allowance);
        return true;
    }

    // --- Bulk update weights ---

    @Transactional
    public void bulkUpdateAllowance(int userId, List<BulkUpdateAllowanceRequest> requests) {
        // Entries are applied in list order, so a repeated id ends with its last weight; missing
        // or foreign ids are skipped, while id 0 with an unknown user throws.
        for (BulkUpdateAllowanceRequest req : requests) {
            if (req.id() == 0) {
                // Update the default allowance (stored as user.weight)
                User user = userRepository.findById(userId).orElseThrow();
                user.setWeight(req.weight());
                userRepository.save(user);
            } else {
                allowanceRepository.findByIdAndUserId(req.id(), userId).ifPresent(a -> {
                    a.setWeight(req.weight());
                    allowanceRepository.save(a);
                });
            }
        }
    }

    // --- Complete allowance (finish it and add to history as expense) ---

    @Transactional
    public boolean completeAllowance(int userId, int allowanceId) {
        Optional<Allowance> opt = allowanceRepository.findByIdAndUserId(allowanceId, userId);
        if (opt.isEmpty()) return false;
        Allowance allowance = opt.get();
        // Balance and name are read before the delete so the history entry can still use them once
        // the row is gone.
        long cost = allowance.getBalance();
        String allowanceName = allowance.getName();
        allowanceRepository.delete(allowance);

        // Add a history entry recording the expense
        History history = new History();
        history.setUserId(userId);
        history.setTimestamp(Instant.now().getEpochSecond());
        // The expense is the saved balance, not the target, and is stored negated: a balance of
        // 2500 is logged as -2500.
        history.setAmount(-cost);
        history.setDescription("Allowance completed: " + allowanceName);
        historyRepository.save(history);
        return true;
    }

    // --- Add amount to an allowance (distributes remainder to others) ---

    @Transactional
    public boolean addAllowanceAmount(int userId, int allowanceId, AddAllowanceAmountRequest request) {
        // 3.456 scales to 345.6 and rounds to 346 hundredths; a negative amount withdraws.
        long remainingAmount = Math.round(request.amount() * 100);
        // An unknown allowance is refused before anything is logged.
        Allowance allowance = allowanceId == 0 ? null
                : allowanceRepository.findByIdAndUserId(allowanceId, userId).orElse(null);
        if (allowanceId != 0 && allowance == null) return false;

        // Record in history first
        History history = new History();
        history.setUserId(userId);
        history.setTimestamp(Instant.now().getEpochSecond());
        history.setAmount(remainingAmount);
        history.setDescription(request.description());
        historyRepository.save(history);

        if (allowanceId == 0) {
            // Adding to the default allowance.
            // Negative amounts may not remove more than the user's current balance.
            if (remainingAmount < 0) {
                User user = userRepository.findById(userId).orElseThrow();
                // Removing exactly the balance is allowed and leaves 0; with a balance of 500, an
                // amount of -5.01 gives 501 > 500 and throws.
                if (-remainingAmount > user.getBalance()) {
                    throw new IllegalArgumentException("cannot remove more than the current balance: " + user.getBalance());
                }
            }
            // Positive amounts go straight to the default balance, with no target cap and no
            // distribution.
            User user = userRepository.findById(userId).orElseThrow();
            user.setBalance(user.getBalance() + remainingAmount);
            userRepository.save(user);
        } else if (remainingAmount < 0) {
            // Negative amount: may not remove more than the allowance balance
            // Same rule as the default: a balance of 300 allows -3.00, but -3.01 throws.
            if (-remainingAmount > allowance.getBalance()) {
                throw new IllegalArgumentException("cannot remove more than the current allowance balance: " + allowance.getBalance());
            }
            allowance.setBalance(allowance.getBalance() + remainingAmount);
            allowanceRepository.save(allowance);
        } else {
            // Capped to allowance's remaining target
            long toAdd = remainingAmount;
            // Cap example: target 1000, balance 900, adding 250 credits 100 and leaves 150 as
            // overflow.
            if (allowance.getBalance() + toAdd > allowance.getTarget()) {
                toAdd = Math.max(0, allowance.getTarget() - allowance.getBalance());
            }
            remainingAmount -= toAdd;
            // When toAdd is 0 because the balance already equals the target, the save is skipped
            // and the whole amount goes on to distribution.
            if (toAdd > 0) {
                allowance.setBalance(allowance.getBalance() + toAdd);
                allowanceRepository.save(allowance);
            }
            // Distribute any overflow to the default allowance and other category allowances
            if (remainingAmount > 0) {
                // The allowance just filled is among the rows distributed to, but its cap then
                // gives it 0, so its share stays in the pool for the rows and default balance
                // after it.
                addDistributedReward(userId, (int) remainingAmount);
            }
        }
        return true;
    }

    // --- Distribute overflow to user's default and other allowances ---

    public void addDistributedReward(int userId, int reward) {
        // Each positive-weight allowance takes weight divided by the remaining weight sum times
        // the remaining reward, truncated to int and capped at its target; its weight then leaves
        // the sum. Shortfalls from capping or truncation therefore roll forward to later rows, and
        // the user's weight keeps its share until the end.
        User user = userRepository.findById(userId).orElseThrow();
        double userWeight = user.getWeight();
        // The default allowance's weight counts in the denominator but is not looped over; it
        // receives whatever the loop leaves.
        double sumOfWeights = allowanceRepository.sumPositiveWeights(userId) + userWeight;
        int remainingReward = reward;

        // When the weights sum to 0, the loop is skipped and the whole reward lands on the default
        // balance.
        if (sumOfWeights > 0) {
            List<Allowance> allowances =
                    allowanceRepository.findByUserIdWithPositiveWeightOrderByRemainingAsc(userId);
            for (Allowance allowance : allowances) {
                // Example: reward 1000, allowance weights 1 and 1, user weight 2 (sum 4). The
                // first row gets 1/4*1000=250 and the sum drops to 3; the second gets 1/3*750=250;
                // the user then receives the remaining 500.
                int amount = (int) (allowance.getWeight() / sumOfWeights * remainingReward);
                // With target 1000, balance 950 and a share of 250, the amount is cut to 50 and
                // the unused 200 stays in remainingReward.
                if (allowance.getBalance() + amount > allowance.getTarget()) {
                    amount = (int) Math.max(0, allowance.getTarget() - allowance.getBalance());
                }
                sumOfWeights -= allowance.getWeight();
                allowance.setBalance(allowance.getBalance() + amount);
                allowanceRepository.save(allowance);
                remainingReward -= amount;
            }
        }
        // Remaining goes to user's default (uncategorized) balance
        user = userRepository.findById(userId).orElseThrow();
        // Everything the loop did not hand out, truncation leftovers included, is added here, so
        // allowances and default together gain exactly the reward.
        user.setBalance(user.getBalance() + remainingReward);
        userRepository.save(user);
    }

    // --- History ---

    public List<HistoryDto> getHistory(int userId) {
        // Newest id first; -2500 hundredths becomes -25.0 and epoch seconds become an Instant.
        return historyRepository.findByUserIdOrderByIdDesc(userId).stream()
                .map(h -> new HistoryDto(h.getAmount() / 100.0, Instant.ofEpochSecond(h.getTimestamp()), h.getDescription()))
                .toList();
    }

    @Transactional
    public void addHistory(int userId, PostHistoryRequest request) {
        // Only a history row is written; no user or allowance balance changes, unlike in
        // addAllowanceAmount.
        long amount = Math.round(request.allowance() * 100);
        History history = new History();
        history.setUserId(userId);
        history.setTimestamp(Instant.now().getEpochSecond());
        history.setAmount(amount);
        history.setDescription(request.description());
        historyRepository.save(history);
    }

    // --- Helpers ---

    private AllowanceDto toDto(Allowance a) {
        // Target and balance are held in hundredths and divided by 100.0 here; ColourUtil turns
        // the int colour back into a string.
        return new AllowanceDto(
                a.getId(),
                a.getName(),
                a.getTarget() / 100.0,
                a.getBalance() / 100.0,
                a.getWeight(),
                ColourUtil.convertColourToString(a.getColour())
        );
    }
}
