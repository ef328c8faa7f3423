/*
 * Task with a reward in hundredths; completed is the epoch second it was done, null while open.
 */
package be.fendador.allowanceplanner.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Mapped to the tasks table; there is no getter for completed, so its state can be written through
 * this class but not read back.
 */
@Entity
@Table(name = "tasks")
public class Task {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private String name;
    /**
     * A reward of 300 stands for 3.00.
     */
    private long reward;
    /**
     * Boxed, so it may be null.
     */
    private Integer assigned;
    /**
     * Only a getter is shown, so the value can reach an instance only through persistence.
     */
    private String schedule;
    /**
     * Passing null to setCompleted puts a finished task back to open.
     */
    private Long completed;

    /**
     * Null until the database assigns it on insert.
     */
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getReward() {
        return reward;
    }

    public void setReward(long reward) {
        this.reward = reward;
    }

    public Integer getAssigned() {
        return assigned;
    }

    public void setAssigned(Integer assigned) {
        this.assigned = assigned;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setCompleted(Long completed) {
        this.completed = completed;
    }
}
