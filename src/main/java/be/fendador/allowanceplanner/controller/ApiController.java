/*
 * Exposes a JSON REST API under /api for users, their allowances and history, tasks, and
 * transfers. Each handler takes path ids as strings and parses them itself with Integer.parseInt,
 * so a bad id yields this controller's own 400 ErrorResponse. It then usually confirms through the
 * services that the user or task exists, returning 404 before any write. Requests that pass are
 * handed to the injected services, and their boolean or Optional results are mapped to 404 or to a
 * 200/201 body. The controller keeps no state besides the four services, and checks run in a fixed
 * order, so a request that fails several checks gets the error of the first one.
 */
package be.fendador.allowanceplanner.controller;

import be.fendador.allowanceplanner.dto.AddAllowanceAmountRequest;
import be.fendador.allowanceplanner.dto.AllowanceDto;
import be.fendador.allowanceplanner.dto.BulkUpdateAllowanceRequest;
import be.fendador.allowanceplanner.dto.CreateAllowanceRequest;
import be.fendador.allowanceplanner.dto.CreateTaskRequest;
import be.fendador.allowanceplanner.dto.ErrorResponse;
import be.fendador.allowanceplanner.dto.HistoryDto;
import be.fendador.allowanceplanner.dto.IdResponse;
import be.fendador.allowanceplanner.dto.MessageResponse;
import be.fendador.allowanceplanner.dto.PostHistoryRequest;
import be.fendador.allowanceplanner.dto.TaskDto;
import be.fendador.allowanceplanner.dto.TransferRequest;
import be.fendador.allowanceplanner.dto.UpdateAllowanceRequest;
import be.fendador.allowanceplanner.dto.UserDto;
import be.fendador.allowanceplanner.dto.UserWithAllowanceDto;
import be.fendador.allowanceplanner.service.AllowanceService;
import be.fendador.allowanceplanner.service.TaskService;
import be.fendador.allowanceplanner.service.TransferService;
import be.fendador.allowanceplanner.service.UserService;

import java.util.List;
import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The "*" origin lets browser pages served from any origin call these endpoints across origins.
 */
@RestController
@RequestMapping("/api")
@CrossOrigin(origins = "*")
public class ApiController {
    private final UserService userService;
    private final AllowanceService allowanceService;
    private final TaskService taskService;
    private final TransferService transferService;

    /**
     * Spring injects all four services through this single constructor; they are shared by every
     * request.
     */
    public ApiController(UserService userService,
                         AllowanceService allowanceService,
                         TaskService taskService,
                         TransferService transferService) {
        this.userService = userService;
        this.allowanceService = allowanceService;
        this.taskService = taskService;
        this.transferService = transferService;
    }

    /**
     * The list is returned as is, so Spring serialises it as a JSON array with status 200.
     */
    @GetMapping("/users")
    public List<UserDto> getUsers() {
        return userService.getUsers();
    }

    /**
     * The id is bound as a String so a bad value reaches this controller's own 400 response
     * instead of Spring's conversion error. parseInt accepts a sign, so "-5" parses and goes on to
     * the lookup, while "abc" or a value outside int range such as "3000000000" throws and gives
     * 400.
     */
    @GetMapping("/user/{userId}")
    public ResponseEntity<?> getUser(@PathVariable String userId) {
        int id;
        try {
            id = Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid user ID"));
        }
        // An empty Optional means the service found no such user and becomes 404.
        Optional<UserWithAllowanceDto> user = userService.getUser(id);
        if (user.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("User not found"));
        }
        return ResponseEntity.ok(user.get());
    }

    @PostMapping("/user/{userId}/history")
    public ResponseEntity<?> postHistory(@PathVariable String userId,
                                         @RequestBody PostHistoryRequest request) {
        int id;
        try {
            id = Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid user ID"));
        }
        // The description is checked before the user lookup, so an empty description gets 400 even
        // for a user id that does not exist. Only null and the empty string are refused, so a
        // description of spaces passes.
        if (request.description() == null || request.description().isEmpty()) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Description cannot be empty"));
        }
        if (!userService.userExists(id)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("User not found"));
        }
        // Reached only after both checks pass; the request is handed to addHistory whole.
        allowanceService.addHistory(id, request);
        return ResponseEntity.ok(new MessageResponse("History updated successfully"));
    }

    @GetMapping("/user/{userId}/history")
    public ResponseEntity<?> getHistory(@PathVariable String userId) {
        int id;
        try {
            id = Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid user ID"));
        }
        List<HistoryDto> history = allowanceService.getHistory(id);
        return ResponseEntity.ok(history);
    }

    @GetMapping("/user/{userId}/allowance")
    public ResponseEntity<?> getUserAllowance(@PathVariable String userId) {
        int id;
        try {
            id = Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid user ID"));
        }
        if (!userService.userExists(id)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("User not found"));
        }
        return ResponseEntity.ok(allowanceService.getUserAllowances(id));
    }

    @PostMapping("/user/{userId}/allowance")
    public ResponseEntity<?> createUserAllowance(@PathVariable String userId,
                                                 @RequestBody CreateAllowanceRequest request) {
        int id;
        try {
            id = Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid user ID"));
        }
        // As with history, the name check comes before the user lookup, and only null or "" is
        // rejected.
        if (request.name() == null || request.name().isEmpty()) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Allowance name cannot be empty"));
        }
        if (!userService.userExists(id)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("User not found"));
        }
        // The id returned by createAllowance is wrapped in an IdResponse and sent with 201
        // Created.
        int allowanceId = allowanceService.createAllowance(id, request);
        return ResponseEntity.status(HttpStatus.CREATED).body(new IdResponse(allowanceId));
    }

    /**
     * The body is a JSON array of updates. No item is checked here: after the user check, the
     * whole list goes to bulkUpdateAllowance, and an empty array still gets 200.
     */
    @PutMapping("/user/{userId}/allowance")
    public ResponseEntity<?> bulkPutUserAllowance(@PathVariable String userId,
                                                  @RequestBody List<BulkUpdateAllowanceRequest> requests) {
        int id;
        try {
            id = Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid user ID"));
        }
        if (!userService.userExists(id)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("User not found"));
        }
        allowanceService.bulkUpdateAllowance(id, requests);
        return ResponseEntity.ok(new MessageResponse("Allowance updated successfully"));
    }

    @GetMapping("/user/{userId}/allowance/{allowanceId}")
    public ResponseEntity<?> getUserAllowanceById(@PathVariable String userId,
                                                  @PathVariable String allowanceId) {
        // Both ids must parse before the user check. A bad user id is reported first, even when
        // the allowance id is also bad.
        int uid;
        try {
            uid = Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid user ID"));
        }
        int aid;
        try {
            aid = Integer.parseInt(allowanceId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid allowance ID"));
        }
        if (!userService.userExists(uid)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("User not found"));
        }
        // The service receives both ids, and an empty Optional becomes 404 "Allowance not found".
        Optional<AllowanceDto> allowance = allowanceService.getUserAllowanceById(uid, aid);
        if (allowance.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("Allowance not found"));
        }
        return ResponseEntity.ok(allowance.get());
    }

    @DeleteMapping("/user/{userId}/allowance/{allowanceId}")
    public ResponseEntity<?> deleteUserAllowance(@PathVariable String userId,
                                                 @PathVariable String allowanceId) {
        int uid;
        try {
            uid = Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid user ID"));
        }
        int aid;
        try {
            aid = Integer.parseInt(allowanceId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid allowance ID"));
        }
        // Allowance id 0 is refused with 400 before the user lookup. For example, DELETE
        // /api/user/7/allowance/0 gets 400 even if user 7 does not exist. The update, complete and
        // add routes make no such check.
        if (aid == 0) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Allowance id zero cannot be deleted"));
        }
        if (!userService.userExists(uid)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("User not found"));
        }
        // A false result from deleteAllowance is mapped to 404.
        boolean deleted = allowanceService.deleteAllowance(uid, aid);
        if (!deleted) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("History not found"));
        }
        return ResponseEntity.ok(new MessageResponse("History deleted successfully"));
    }

    @PutMapping("/user/{userId}/allowance/{allowanceId}")
    public ResponseEntity<?> putUserAllowance(@PathVariable String userId,
                                              @PathVariable String allowanceId,
                                              @RequestBody UpdateAllowanceRequest request) {
        int uid;
        try {
            uid = Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid user ID"));
        }
        int aid;
        try {
            aid = Integer.parseInt(allowanceId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid allowance ID"));
        }
        if (!userService.userExists(uid)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("User not found"));
        }
        // The body is passed on unchecked; the service's boolean alone decides between 404 and
        // 200.
        boolean updated = allowanceService.updateAllowance(uid, aid, request);
        if (!updated) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("Allowance not found"));
        }
        return ResponseEntity.ok(new MessageResponse("Allowance updated successfully"));
    }

    @PostMapping("/user/{userId}/allowance/{allowanceId}/complete")
    public ResponseEntity<?> completeAllowance(@PathVariable String userId,
                                               @PathVariable String allowanceId) {
        int uid;
        try {
            uid = Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid user ID"));
        }
        int aid;
        try {
            aid = Integer.parseInt(allowanceId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid allowance ID"));
        }
        if (!userService.userExists(uid)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("User not found"));
        }
        // A false result from completeAllowance becomes 404, otherwise 200.
        boolean completed = allowanceService.completeAllowance(uid, aid);
        if (!completed) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("Allowance not found"));
        }
        return ResponseEntity.ok(new MessageResponse("Allowance completed successfully"));
    }

    @PostMapping("/user/{userId}/allowance/{allowanceId}/add")
    public ResponseEntity<?> addToAllowance(@PathVariable String userId,
                                            @PathVariable String allowanceId,
                                            @RequestBody AddAllowanceAmountRequest request) {
        int uid;
        try {
            uid = Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid user ID"));
        }
        int aid;
        try {
            aid = Integer.parseInt(allowanceId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid allowance ID"));
        }
        if (!userService.userExists(uid)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("User not found"));
        }
        // The amount in the request is not range-checked here; a false result from the service
        // becomes 404.
        boolean result = allowanceService.addAllowanceAmount(uid, aid, request);
        if (!result) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("Allowance not found"));
        }
        return ResponseEntity.ok(new MessageResponse("Allowance completed successfully"));
    }

    @PostMapping("/tasks")
    public ResponseEntity<?> createTask(@RequestBody CreateTaskRequest request) {
        // Validation is shared with putTask through checkTaskRequest, and a non-null response from
        // it is returned unchanged.
        ResponseEntity<?> invalid = checkTaskRequest(request);
        if (invalid != null) {
            return invalid;
        }
        int taskId = taskService.createTask(request);
        return ResponseEntity.status(HttpStatus.CREATED).body(new IdResponse(taskId));
    }

    /** The checks that a created or updated task must pass; null when it passes them all. */
    private ResponseEntity<?> checkTaskRequest(CreateTaskRequest request) {
        // The name is checked first, so a nameless request that also has a schedule is reported as
        // having an empty name.
        if (request.name() == null || request.name().isEmpty()) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Task name cannot be empty"));
        }
        // Any non-null schedule is rejected, even an empty string; only an absent schedule passes.
        if (request.schedule() != null) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Schedules are not yet supported"));
        }
        // The assignee is optional. Null skips the lookup, while a given id must name an existing
        // user or the request gets 404.
        if (request.assigned() != null && !userService.userExists(request.assigned())) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("User not found"));
        }
        return null;
    }

    @GetMapping("/tasks")
    public List<TaskDto> getTasks() {
        return taskService.getTasks();
    }

    @GetMapping("/task/{taskId}")
    public ResponseEntity<?> getTask(@PathVariable String taskId) {
        int id;
        try {
            id = Integer.parseInt(taskId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid task ID"));
        }
        // An empty Optional becomes 404.
        Optional<TaskDto> task = taskService.getTask(id);
        if (task.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("Task not found"));
        }
        return ResponseEntity.ok(task.get());
    }

    @PutMapping("/task/{taskId}")
    public ResponseEntity<?> putTask(@PathVariable String taskId,
                                     @RequestBody CreateTaskRequest request) {
        int id;
        try {
            id = Integer.parseInt(taskId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid task ID"));
        }
        // Existence is checked before the body, so a PUT to a missing task always gets 404, even
        // when its body is also invalid.
        Optional<TaskDto> existing = taskService.getTask(id);
        if (existing.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("Task not found"));
        }
        ResponseEntity<?> invalid = checkTaskRequest(request);
        if (invalid != null) {
            return invalid;
        }
        // The result of updateTask is not inspected; the task's existence was confirmed above.
        taskService.updateTask(id, request);
        return ResponseEntity.ok(new MessageResponse("Task updated successfully"));
    }

    @DeleteMapping("/task/{taskId}")
    public ResponseEntity<?> deleteTask(@PathVariable String taskId) {
        int id;
        try {
            id = Integer.parseInt(taskId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid task ID"));
        }
        // hasTask is checked first because the response does not use deleteTask's result.
        if (!taskService.hasTask(id)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("Task not found"));
        }
        taskService.deleteTask(id);
        return ResponseEntity.ok(new MessageResponse("Task deleted successfully"));
    }

    @PostMapping("/task/{taskId}/complete")
    public ResponseEntity<?> completeTask(@PathVariable String taskId) {
        int id;
        try {
            id = Integer.parseInt(taskId);
        } catch (NumberFormatException e) {
            return ResponseEntity.badRequest().body(new ErrorResponse("Invalid task ID"));
        }
        // There is no pre-check here; completeTask itself reports whether it found the task, and
        // false becomes 404.
        boolean completed = taskService.completeTask(id);
        if (!completed) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse("Task not found"));
        }
        return ResponseEntity.ok(new MessageResponse("Task completed successfully"));
    }

    @PostMapping("/transfer")
    public ResponseEntity<?> transfer(@RequestBody TransferRequest request) {
        // All transfer checks live inside the service and come back in TransferResult. The
        // controller only maps its status to an HTTP code and uses its message as the body.
        TransferService.TransferResult result = transferService.transfer(request);
        // This switch expression has no default, so the compiler requires a case for every status
        // constant. Adding a status stops compilation until it gets a branch here.
        return switch (result.status()) {
            case SUCCESS ->
                    ResponseEntity.ok(new MessageResponse(result.message()));
            case BAD_REQUEST ->
                    ResponseEntity.badRequest().body(new ErrorResponse(result.message()));
            case NOT_FOUND ->
                    ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse(result.message()));
        };
    }

}
