/*
 * Spring Data access to history rows; the one custom query lists a user's entries with the highest
 * id first.
 */
package be.fendador.allowanceplanner.repository;

import be.fendador.allowanceplanner.entity.History;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface HistoryRepository extends JpaRepository<History, Integer> {

    List<History> findByUserIdOrderByIdDesc(int userId);
}
