/*
 * Creates, edits, lists and completes tasks; rewards are stored as rounded hundredths, and a null
 * completed time marks a task as open. Completing a task pays its full reward to every user: each
 * user gets a History row, then AllowanceService.addDistributedReward spreads the amount over that
 * user's allowances. The completion time is written only after all users are paid, and the whole
 * step runs in one transaction.
 */
package be.fendador.allowanceplanner.service;

import be.fendador.allowanceplanner.dto.CreateTaskRequest;
import be.fendador.allowanceplanner.dto.TaskDto;
import be.fendador.allowanceplanner.entity.History;
import be.fendador.allowanceplanner.entity.Task;
import be.fendador.allowanceplanner.entity.User;
import be.fendador.allowanceplanner.repository.HistoryRepository;
import be.fendador.allowanceplanner.repository.TaskRepository;
import be.fendador.allowanceplanner.repository.UserRepository;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaskService {

    private final TaskRepository taskRepository;
    private final UserRepository userRepository;
    private final HistoryRepository historyRepository;
    private final AllowanceService allowanceService;

    public TaskService(TaskRepository taskRepository,
                       UserRepository userRepository,
                       HistoryRepository historyRepository,
                       AllowanceService allowanceService) {
        this.taskRepository = taskRepository;
        this.userRepository = userRepository;
        this.historyRepository = historyRepository;
        this.allowanceService = allowanceService;
    }

    // --- Create ---

    @Transactional
    public int createTask(CreateTaskRequest request) {
        Task task = new Task();
        task.setName(request.name());
        // A null reward becomes 0; 7.5 becomes 750.
        task.setReward(Math.round((request.reward() != null ? request.reward() : 0) * 100));
        task.setAssigned(request.assigned());
        task = taskRepository.save(task);
        return task.getId();
    }

    // --- Read ---

    public List<TaskDto> getTasks() {
        // Completed tasks are left out because only rows with a null completion time are fetched.
        return taskRepository.findByCompletedIsNull().stream()
                .map(this::toDto)
                .toList();
    }

    public Optional<TaskDto> getTask(int taskId) {
        return taskRepository.findByIdAndCompletedIsNull(taskId).map(this::toDto);
    }

    // --- Update ---

    @Transactional
    public boolean updateTask(int taskId, CreateTaskRequest request) {
        // A completed task cannot be edited: the lookup treats it as missing and the method
        // returns false.
        Optional<Task> opt = taskRepository.findByIdAndCompletedIsNull(taskId);
        if (opt.isEmpty()) return false;
        Task task = opt.get();
        task.setName(request.name());
        task.setReward(Math.round((request.reward() != null ? request.reward() : 0) * 100));
        task.setAssigned(request.assigned());
        taskRepository.save(task);
        return true;
    }

    // --- Delete ---

    public boolean hasTask(int taskId) {
        // Unlike getTask, this check also finds completed tasks, so those can still be deleted.
        return taskRepository.existsById(taskId);
    }

    @Transactional
    public void deleteTask(int taskId) {
        taskRepository.deleteById(taskId);
    }

    // --- Complete task ---

    @Transactional
    public boolean completeTask(int taskId) {
        Optional<Task> opt = taskRepository.findByIdAndCompletedIsNull(taskId);
        if (opt.isEmpty()) return false;
        Task task = opt.get();
        // The same full reward is paid to each user, not split among them; with no users only the
        // completion time is set.
        long reward = task.getReward();
        String rewardName = task.getName();

        List<User> users = userRepository.findAll();
        // The distribution call goes through the injected bean and joins this transaction, so a
        // runtime failure for any user rolls back every payment and the completion mark.
        for (User user : users) {
            // Add earnings to history
            History history = new History();
            history.setUserId(user.getId());
            history.setTimestamp(Instant.now().getEpochSecond());
            history.setAmount(reward);
            history.setDescription("Task completed: " + rewardName);
            // The history row logs the whole reward, even though the distribution may spread it
            // across allowances and the default balance.
            historyRepository.save(history);

            // Distribute the reward amount to allowances for this user
            allowanceService.addDistributedReward(user.getId(), (int) reward);
        }

        // The task is marked complete only after the payments, so once one of them fails and the
        // work is rolled back the task is still open.
        task.setCompleted(Instant.now().getEpochSecond());
        taskRepository.save(task);
        return true;
    }

    // --- Helpers ---

    private TaskDto toDto(Task t) {
        // Reward is converted back from hundredths, so 750 becomes 7.5.
        return new TaskDto(
                t.getId(),
                t.getName(),
                t.getReward() / 100.0,
                t.getAssigned(),
                t.getSchedule()
        );
    }
}
