/*
 * Named savings allowance of one user; target and balance are hundredths, colour is 0xRRGGBB.
 */
package be.fendador.allowanceplanner.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Mapped by JPA to the allowances table; the owner is held as a plain userId column rather than as
 * a relation to User.
 */
@Entity
@Table(name = "allowances")
public class Allowance {
    /**
     * Stays null until the entity is persisted, because the database assigns the value on insert
     * under the IDENTITY strategy; there is no setter.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private int userId;
    private String name;
    /**
     * Stored as a long, so a target of 1250 stands for 12.50.
     */
    private long target;
    private long balance;
    /**
     * No range is enforced: setWeight stores any double, including a negative value or NaN.
     */
    private double weight;
    /**
     * Boxed so the column can hold null, unlike target and balance, which start at 0 on a new
     * instance.
     */
    private Integer colour;

    public Integer getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTarget() {
        return target;
    }

    public void setTarget(long target) {
        this.target = target;
    }

    public long getBalance() {
        return balance;
    }

    public void setBalance(long balance) {
        this.balance = balance;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public Integer getColour() {
        return colour;
    }

    public void setColour(Integer colour) {
        this.colour = colour;
    }
}
