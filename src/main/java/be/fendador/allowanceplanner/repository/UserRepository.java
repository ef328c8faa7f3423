/*
 * Spring Data access to user rows, plus a JPQL sum of a user's history amounts that COALESCE turns
 * into 0 when the user has no history.
 */
package be.fendador.allowanceplanner.repository;

import be.fendador.allowanceplanner.entity.User;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends JpaRepository<User, Integer> {

    @Query("SELECT COALESCE(SUM(h.amount), 0) FROM History h WHERE h.userId = :userId")
    long sumHistoryAmount(int userId);
}
