/*
 * Spring Data access to task rows, where a null completed value marks a task as open; both custom
 * queries return open tasks only.
 */
package be.fendador.allowanceplanner.repository;

import be.fendador.allowanceplanner.entity.Task;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TaskRepository extends JpaRepository<Task, Integer> {

    List<Task> findByCompletedIsNull();

    Optional<Task> findByIdAndCompletedIsNull(int id);
}
