/*
 * One history line of a user: an amount in hundredths at a time in epoch seconds.
 */
package be.fendador.allowanceplanner.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Mapped to the history table; there are no getters for id or userId, so code reading a History
 * sees only timestamp, amount and description.
 */
@Entity
@Table(name = "history")
public class History {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private int userId;
    /**
     * Seconds, not milliseconds, so a value from System.currentTimeMillis() must be divided by
     * 1000 before it is stored here.
     */
    private long timestamp;
    /**
     * Signed; UserService sums these per user, so amounts 500 and -120 give an allowance of 3.80.
     */
    private long amount;
    private String description;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
