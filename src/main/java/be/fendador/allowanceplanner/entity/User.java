/*
 * User row; its balance (hundredths) and weight make up the user's default allowance with id 0.
 */
package be.fendador.allowanceplanner.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Mapped to the users table; id and name have no setters, so a User read through JPA keeps the
 * name it was stored with.
 */
@Entity
@Table(name = "users")
public class User {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private String name;
    /**
     * Primitive fields such as balance and weight start at 0 and 0.0 on a new instance.
     */
    private long balance;
    private double weight;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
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
}
