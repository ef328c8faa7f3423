/*
 * Serves the server-rendered index page and its form posts, and identifies the current user by a
 * "user" cookie that holds a user id. /login only sets that cookie. Each later request re-reads it
 * through getCurrentUser, which checks the id against UserService and clears the cookie when it is
 * not a number or not a known user. Handlers that need a user redirect to / when there is none.
 * Valid actions call the services and redirect back, while invalid form input re-renders the page
 * with an error through renderWithUser.
 */
package be.fendador.allowanceplanner.controller;

import be.fendador.allowanceplanner.dto.CreateAllowanceRequest;
import be.fendador.allowanceplanner.dto.CreateTaskRequest;
import be.fendador.allowanceplanner.service.AllowanceService;
import be.fendador.allowanceplanner.service.TaskService;
import be.fendador.allowanceplanner.service.UserService;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class WebController {
    private final UserService userService;
    private final AllowanceService allowanceService;
    private final TaskService taskService;

    public WebController(UserService userService, AllowanceService allowanceService, TaskService taskService) {
        this.userService = userService;
        this.allowanceService = allowanceService;
        this.taskService = taskService;
    }

    @GetMapping("/")
    public String index(HttpServletRequest request, HttpServletResponse response, Model model) {
        // Without a valid user the page gets only the user list to pick from; with one it gets the
        // full model.
        Integer currentUser = getCurrentUser(request, response);

        if (currentUser == null) {
            model.addAttribute("users", userService.getUsers());
            return "index";
        }

        return renderWithUser(model, currentUser);
    }

    @GetMapping("/login")
    public String login(@RequestParam(required = false) String user, HttpServletResponse response) {
        if (user != null && !user.isEmpty()) {
            Cookie cookie = new Cookie("user", user);
            cookie.setMaxAge(3600);
            cookie.setHttpOnly(true);
            response.addCookie(cookie);
        }
        return "redirect:/";
    }

    @PostMapping("/createTask")
    public String createTask(@RequestParam String name,
                             @RequestParam double reward,
                             @RequestParam(required = false) String schedule,
                             HttpServletRequest request, HttpServletResponse response, Model model) {
        Integer currentUser = getCurrentUser(request, response);
        if (currentUser == null) {
            return "redirect:/";
        }

        // Invalid input renders the page directly instead of redirecting, so the error attribute
        // reaches the view. A reward of 0 or below, such as 0.0, is refused.
        if (name.isEmpty() || reward <= 0) {
            model.addAttribute("error", "Invalid input");
            return renderWithUser(model, currentUser);
        }

        // A blank schedule field becomes null, so an empty input and an omitted one build the same
        // request. The third argument is passed as null.
        CreateTaskRequest taskRequest = new CreateTaskRequest(name, reward, null,
                schedule != null && !schedule.isEmpty() ? schedule : null);
        taskService.createTask(taskRequest);
        return "redirect:/";
    }

    @PostMapping("/completeTask")
    public String completeTask(@RequestParam("task") int taskId,
                               HttpServletRequest request, HttpServletResponse response) {
        if (getCurrentUser(request, response) == null) {
            return "redirect:/";
        }
        // The boolean result is ignored, so an unknown task id redirects exactly like a completed
        // one.
        taskService.completeTask(taskId);
        return "redirect:/";
    }

    @PostMapping("/createAllowance")
    public String createAllowance(@RequestParam String name,
                                  @RequestParam double target,
                                  @RequestParam double weight,
                                  HttpServletRequest request, HttpServletResponse response, Model model) {
        Integer currentUser = getCurrentUser(request, response);
        if (currentUser == null) {
            return "redirect:/";
        }

        // Both target and weight must be strictly positive; failing input re-renders with the
        // error, as in createTask.
        if (name.isEmpty() || target <= 0 || weight <= 0) {
            model.addAttribute("error", "Invalid input");
            return renderWithUser(model, currentUser);
        }

        // The allowance always goes to the cookie's user, never to a user named in the form.
        allowanceService.createAllowance(currentUser, new CreateAllowanceRequest(name, target, weight, ""));
        return "redirect:/";
    }

    @PostMapping("/completeAllowance")
    public String completeAllowance(@RequestParam("allowance") int allowanceId,
                                    HttpServletRequest request,
                                    HttpServletResponse response) {
        Integer currentUser = getCurrentUser(request, response);
        if (currentUser == null) {
            return "redirect:/";
        }

        // The allowance is looked up for the cookie's user, and the result is ignored before the
        // redirect.
        allowanceService.completeAllowance(currentUser, allowanceId);
        return "redirect:/";
    }

    /**
     * The response is needed because an invalid cookie is cleared as a side effect. If several
     * cookies named "user" are sent, the first one wins.
     */
    private Integer getCurrentUser(HttpServletRequest request, HttpServletResponse response) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }

        String userStr = Arrays.stream(cookies)
                .filter(c -> "user".equals(c.getName()))
                .map(Cookie::getValue)
                .findFirst()
                .orElse(null);

        if (userStr == null) {
            return null;
        }

        try {
            int userId = Integer.parseInt(userStr);
            if (!userService.userExists(userId)) {
                unsetUserCookie(response);
                return null;
            }
            return userId;
        } catch (NumberFormatException e) {
            unsetUserCookie(response);
            return null;
        }
    }

    private void unsetUserCookie(HttpServletResponse response) {
        Cookie cookie = new Cookie("user", "");
        // A max age of 0 tells the browser to drop the cookie at once.
        cookie.setMaxAge(0);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
    }

    /**
     * Fills every attribute the logged-in view uses: all users and all tasks, plus this user's id,
     * allowances and history.
     */
    private String renderWithUser(Model model, int currentUser) {
        model.addAttribute("users", userService.getUsers());
        model.addAttribute("currentUser", currentUser);
        model.addAttribute("allowances", allowanceService.getUserAllowances(currentUser));
        model.addAttribute("tasks", taskService.getTasks());
        model.addAttribute("history", allowanceService.getHistory(currentUser));
        return "index";
    }
}
