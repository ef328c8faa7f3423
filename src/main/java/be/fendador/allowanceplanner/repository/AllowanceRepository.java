/*
 * Spring Data queries over allowance rows. The derived methods list, fetch, count and delete one
 * user's allowances by user id. The two JPQL queries feed the weighted distribution: one returns
 * only positive-weight rows, ordered by how much each still lacks to reach its target, and the
 * other totals those weights.
 */
package be.fendador.allowanceplanner.repository;

import be.fendador.allowanceplanner.entity.Allowance;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface AllowanceRepository extends JpaRepository<Allowance, Integer> {

    List<Allowance> findByUserIdOrderByIdAsc(int userId);

    Optional<Allowance> findByIdAndUserId(int id, int userId);

    int countByIdAndUserId(int id, int userId);

    void deleteByIdAndUserId(int id, int userId);

    /**
     * Rows with the smallest target-minus-balance gap come first, so rows at or past their target
     * lead the list.
     */
    @Query("SELECT a FROM Allowance a WHERE a.userId = :userId AND a.weight > 0 ORDER BY (a.target - a.balance) ASC")
    List<Allowance> findByUserIdWithPositiveWeightOrderByRemainingAsc(int userId);

    /**
     * COALESCE makes a user with no positive-weight rows yield 0 instead of null.
     */
    @Query("SELECT COALESCE(SUM(a.weight), 0) FROM Allowance a WHERE a.userId = :userId AND a.weight > 0")
    double sumPositiveWeights(int userId);
}
