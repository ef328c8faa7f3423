/*
 * End-to-end tests of the allowance planner's HTTP API, run against the real application on a
 * random port with a local PostgreSQL database behind it. Before every test Flyway wipes and
 * re-migrates the schema, so each test starts from the migrated seed data. The assertions expect
 * that data to hold two users, user 1 named Testkid, no tasks, and one allowance with id 0 per
 * user. Tests send requests with RestAssured and check status codes and JSON bodies for users,
 * allowances, tasks, history and transfers, including how rewards are split by weight and capped
 * at targets. The private helpers at the end create tasks and allowances through the same API and
 * return the generated ids that later requests use.
 */
package be.fendador.allowanceplanner;

import io.restassured.RestAssured;
import io.restassured.config.JsonConfig;
import io.restassured.http.ContentType;
import io.restassured.path.json.config.JsonPathConfig;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static io.restassured.RestAssured.given;
import static org.hamcrest.Matchers.closeTo;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.containsStringIgnoringCase;
import static org.hamcrest.Matchers.hasKey;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.isA;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

/**
 * RANDOM_PORT starts the embedded server on a free port and injects that port into the field
 * below, so parallel builds on one machine do not clash over a fixed port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApiTest {

    /**
     * Shared so that the name sent at creation and the name asserted in the response cannot drift
     * apart.
     */
    private static final String TEST_HISTORY_NAME = "Test History";

    /**
     * Filled in by Spring once the server is up. It is an instance field, so setUp copies it into
     * RestAssured's static settings before each test.
     */
    @LocalServerPort
    int port;

    /**
     * The application's own Flyway bean, already pointed at the test database through the
     * properties registered below.
     */
    @Autowired
    Flyway flyway;

    /**
     * Runs before the Spring context is built, so the datasource points at the test database
     * rather than at the one in application.properties. Isolation between tests comes from the
     * clean and migrate in setUp.
     */
    @DynamicPropertySource
    static void configureProperties(DynamicPropertyRegistry registry) {
        registry.add("spring.datasource.url", () -> "jdbc:postgresql://localhost:5432/allowance_planner_test");
        registry.add("spring.datasource.username", () -> "test");
        registry.add("spring.datasource.password", () -> "test");
        // Flyway refuses clean() while clean is disabled, which recent Flyway versions do by
        // default. Without this override the call in setUp would throw and every test would fail
        // before sending a request.
        registry.add("spring.flyway.clean-disabled", () -> "false");
    }

    @BeforeEach
    void setUp() {
        // RestAssured keeps its settings in static globals, so they are set again before each test
        // rather than once per class.
        RestAssured.port = port;
        // All request paths below are relative to this base, so "/users" reaches /api/users.
        RestAssured.basePath = "/api";

        // Configure RestAssured to handle numbers as double instead of float
        RestAssured.config = RestAssured.config()
                .jsonConfig(JsonConfig.jsonConfig()
                        .numberReturnType(JsonPathConfig.NumberReturnType.DOUBLE));

        // Clean DB for each test
        flyway.clean();
        // Migrating right after clean recreates the tables and seed rows, and the generated ids
        // restart. completeAllowance depends on this, because it addresses the first task created
        // as id 1.
        flyway.migrate();
    }

    @Test
    void getUsers() {
        // The count of 2 is tied to the seed data; adding a seeded user would break this test.
        // Only the type of each name is checked, not its value.
        given()
                .when()
                .get("/users")
                .then()
                .statusCode(200)
                .body("$.size()", is(2))
                .body("[0].name", isA(String.class))
                .body("[1].name", isA(String.class));
    }

    /**
     * The balance is compared with 0d because of the DOUBLE number setting, while id is compared
     * with a plain int because integer JSON numbers are not converted.
     */
    @Test
    void getUser() {
        // The expected values are the seeded user 1: named Testkid, with a balance of zero before
        // any history is posted.
        given()
                .when()
                .get("/user/1")
                .then()
                .statusCode(200)
                .body("name", is("Testkid"))
                .body("id", is(1))
                .body("allowance", is(0d));
    }

    @Test
    void getUserUnknown() {
        // A well-formed id with no matching user must give 404, whereas the non-numeric id in the
        // next test must give 400. The two tests together pin down that difference.
        given()
                .when()
                .get("/user/999")
                .then()
                .statusCode(404);
    }

    @Test
    void getUserBadId() {
        // A path segment that does not parse as a number is rejected as a bad request before any
        // lookup.
        given()
                .when()
                .get("/user/bad-id")
                .then()
                .statusCode(400);
    }

    @Test
    void getUserAllowanceWhenNoAllowancePresent() {
        // The list is never empty for an existing user. With nothing created it still holds the
        // single entry with id 0, which is why list sizes elsewhere count one more than the
        // allowances created.
        given()
                .when()
                .get("/user/1/allowance")
                .then()
                .statusCode(200)
                .body("$.size()", is(1))
                .body("[0].id", is(0));
    }

    @Test
    void getUserAllowance() {
        // After one creation the new allowance sits at index 1, behind the id 0 entry. The last
        // assertion requires the owning user id to stay out of the JSON.
        createAllowance(1, TEST_HISTORY_NAME, 5000d, 10d);
        given()
                .when()
                .get("/user/1/allowance")
                .then()
                .statusCode(200)
                .body("$.size()", is(2))
                .body("[1].name", is(TEST_HISTORY_NAME))
                .body("[1].target", is(5_000d))
                .body("[1].weight", is(10d))
                .body("[1].progress", is(0d))
                .body("[1]", not(hasKey("user_id")));
    }

    @Test
    void getUserAllowanceNoUser() {
        // Listing the allowances of an unknown user is reported as 404, not as an empty list.
        given()
                .when()
                .get("/user/999/allowance")
                .then()
                .statusCode(404);
    }

    @Test
    void getUserAllowanceBadId() {
        // Same parsing rule as getUserBadId, applied to the allowance list route.
        given()
                .when()
                .get("/user/bad-id/allowance")
                .then()
                .statusCode(400);
    }

    @Test
    void createUserAllowance() {
        // The id returned by the POST must match the list entry, and a new allowance starts with
        // zero progress.
        var allowanceId = createAllowance(1, TEST_HISTORY_NAME, 5000d, 10d);

        given()
                .when()
                .get("/user/1/allowance")
                .then()
                .statusCode(200)
                .body("$.size()", is(2))
                .body("[1].id", is(allowanceId))
                .body("[1].name", is(TEST_HISTORY_NAME))
                .body("[1].target", is(5000d))
                .body("[1].weight", is(10d))
                .body("[1].progress", is(0d));
    }

    @Test
    void createUserAllowanceNoUser() {
        // The body is valid, so the 404 can only come from the missing user 999.
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("name", "Test History", "target", 5000, "weight", 10))
                .when()
                .post("/user/999/allowance")
                .then()
                .statusCode(404);
    }

    /**
     * User 1 exists, so both 400s come from body validation. The first body has an empty name; the
     * second lacks name and weight entirely.
     */
    @Test
    void createUserAllowanceInvalidInput() {
        // Missing name
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("name", "", "target", 5000, "weight", 10))
                .when()
                .post("/user/1/allowance")
                .then()
                .statusCode(400);

        // Missing field
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("target", 5000))
                .when()
                .post("/user/1/allowance")
                .then()
                .statusCode(400);
    }

    @Test
    void createUserAllowanceBadId() {
        // A valid body does not rescue a non-numeric user id; it still gives 400.
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("name", "Test History", "target", 5000, "weight", 10))
                .when()
                .post("/user/bad-id/allowance")
                .then()
                .statusCode(400);
    }

    @Test
    void deleteUserAllowance() {
        // Target 1000 and weight 5 are arbitrary; only the id matters for the delete.
        var allowanceId = createAllowance(1, "Test History", 1000d, 5d);

        // The success message is asserted exactly, so rewording it on the server breaks this test.
        given()
                .when()
                .delete("/user/1/allowance/" + allowanceId)
                .then()
                .statusCode(200)
                .body("message", is("History deleted successfully"));

        // After the delete only the id 0 entry remains, so the size drops back to 1.
        given()
                .when()
                .get("/user/1/allowance")
                .then()
                .statusCode(200)
                .body("$.size()", is(1));
    }

    @Test
    void deleteUserRestAllowance() {
        // The id 0 entry cannot be deleted. The code is 400 rather than 404, even though the entry
        // exists.
        given()
                .when()
                .delete("/user/1/allowance/0")
                .then()
                .statusCode(400);
    }

    @Test
    void deleteUserAllowanceNotFound() {
        // An unknown but well-formed allowance id gives 404, and the exact error text is part of
        // the contract.
        given()
                .when()
                .delete("/user/1/allowance/999")
                .then()
                .statusCode(404)
                .body("error", is("History not found"));
    }

    @Test
    void deleteUserAllowanceInvalidId() {
        // A non-numeric allowance id gives 400, with its own error text checked verbatim.
        given()
                .when()
                .delete("/user/1/allowance/invalid-id")
                .then()
                .statusCode(400)
                .body("error", is("Invalid allowance ID"));
    }

    /**
     * Task creation answers 201 with the generated id. The second POST shows a task may be
     * assigned to an existing user at creation.
     */
    @Test
    void createTask() {
        // The id is extracted as an int and reused to fetch the task and to compare the id field.
        int taskId = given()
                .contentType(ContentType.JSON)
                .body(Map.of("name", "Test Task", "reward", 100))
                .when()
                .post("/tasks")
                .then()
                .statusCode(201)
                .body("id", notNullValue())
                .extract()
                .path("id");

        given()
                .when()
                .get("/tasks")
                .then()
                .statusCode(200)
                .body("$.size()", is(1));

        // An unassigned task reports assigned as JSON null, and the integer reward comes back as a
        // number that reads as 100d.
        given()
                .when()
                .get("/task/" + taskId)
                .then()
                .statusCode(200)
                .body("id", is(taskId))
                .body("name", is("Test Task"))
                .body("reward", is(100d))
                .body("assigned", nullValue());

        // The assigned value 1 is the seeded user; the invalid-user case is covered by
        // createTaskInvalidAssignedUser.
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("name", "Test Task Assigned", "reward", 200, "assigned", 1))
                .when()
                .post("/tasks")
                .then()
                .statusCode(201)
                .body("id", notNullValue());
    }

    @Test
    void deleteTask() {
        // createTestTask already asserts the 201, so a failed creation stops the test here.
        var taskId = createTestTask(100);

        given()
                .when()
                .delete("/task/" + taskId)
                .then()
                .statusCode(200);

        // After deletion the task is gone and fetching it gives 404.
        given()
                .when()
                .get("/task/" + taskId)
                .then()
                .statusCode(404);
    }

    @Test
    void deleteTaskNotFound() {
        // No task exists on the fresh database, so even id 1, the first id a task would get, is
        // not found.
        given()
                .when()
                .delete("/task/1")
                .then()
                .statusCode(404);
    }

    @Test
    void createTaskNoName() {
        // Without a name the task is rejected with 400.
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("reward", 100))
                .when()
                .post("/tasks")
                .then()
                .statusCode(400);
    }

    @Test
    void createTaskInvalidAssignedUser() {
        // The assigned user is checked against existing users. An unknown one gives 404 with "User
        // not found", not a validation error.
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("name", "Test Task Invalid User", "reward", 100, "assigned", 999))
                .when()
                .post("/tasks")
                .then()
                .statusCode(404)
                .body("error", is("User not found"));
    }

    @Test
    void createTaskInvalidRequestBody() {
        // Another body without a name, here with a larger reward, also expected to be rejected
        // with 400.
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("reward", 5000))
                .when()
                .post("/tasks")
                .then()
                .statusCode(400);
    }

    @Test
    void getTaskWhenNoTasks() {
        // On a fresh database the task list is empty, unlike the allowance list, which always
        // holds id 0.
        given()
                .when()
                .get("/tasks")
                .then()
                .statusCode(200)
                .body("$.size()", is(0));
    }

    @Test
    void getTasksWhenTasks() {
        createTestTask(100);

        // The fields asserted are the fixed values createTestTask sends, plus a null assignee.
        given()
                .when()
                .get("/tasks")
                .then()
                .statusCode(200)
                .body("$.size()", is(1))
                .body("[0].name", is("Test Task"))
                .body("[0].reward", is(100d))
                .body("[0].assigned", nullValue());
    }

    @Test
    void getTask() {
        var taskId = createTestTask(100);

        given()
                .when()
                .get("/task/" + taskId)
                .then()
                .statusCode(200)
                .body("id", is(taskId))
                .body("name", is("Test Task"))
                .body("reward", is(100d))
                .body("assigned", nullValue());
    }

    @Test
    void getTaskInvalidId() {
        // A task exists, so the 404 for id 99999 comes from the missing id and not from an empty
        // table.
        createTestTask(100);

        given()
                .when()
                .get("/task/99999")
                .then()
                .statusCode(404);
    }

    @Test
    void getTaskBadId() {
        // A non-numeric task id gives 400 even when tasks exist.
        createTestTask(100);

        given()
                .when()
                .get("/task/invalid")
                .then()
                .statusCode(400);
    }

    @Test
    void putTaskModifiesTask() {
        var taskId = createTestTask(100);

        // The reward is sent again unchanged, so the follow-up GET checks that the name changed
        // and the reward did not.
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("name", "Updated Task", "reward", 100))
                .when()
                .put("/task/" + taskId)
                .then()
                .statusCode(200);

        given()
                .when()
                .get("/task/" + taskId)
                .then()
                .statusCode(200)
                .body("id", is(taskId))
                .body("name", is("Updated Task"))
                .body("reward", is(100d));
    }

    @Test
    void putTaskInvalidTaskId() {
        createTestTask(100);

        // This body omits reward. The expected 404 shows that an unknown id is reported as not
        // found for this body.
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("name", "Updated Task"))
                .when()
                .put("/task/999")
                .then()
                .statusCode(404);
    }

    @Test
    void postHistory() {
        // Three entries of 100, 20 and -10 are posted. Negative amounts are accepted, and the
        // balance checked below is their sum, 110.
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("allowance", 100, "description", "Add a 100"))
                .when()
                .post("/user/1/history")
                .then()
                .statusCode(200);

        given()
                .contentType(ContentType.JSON)
                .body(Map.of("allowance", 20, "description", "Lolol"))
                .when()
                .post("/user/1/history")
                .then()
                .statusCode(200);

        given()
                .contentType(ContentType.JSON)
                .body(Map.of("allowance", -10, "description", "Subtracting"))
                .when()
                .post("/user/1/history")
                .then()
                .statusCode(200);

        // 100 + 20 - 10 = 110, so the user's balance is the running total of the posted history.
        given()
                .when()
                .get("/user/1")
                .then()
                .statusCode(200)
                .body("allowance", is(110d));
    }

    @Test
    void postHistoryInvalidUserId() {
        // Posting history for an unknown user gives 404.
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("allowance", 100, "description", "Good"))
                .when()
                .post("/user/999/history")
                .then()
                .statusCode(404);
    }

    @Test
    void postHistoryInvalidDescription() {
        // A body without a description is rejected with 400.
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("allowance", 100))
                .when()
                .post("/user/1/history")
                .then()
                .statusCode(400);
    }

    @Test
    void getHistory() {
        Instant tooEarly = Instant.now().minusSeconds(2);
        Instant tooLate = Instant.now().plusSeconds(2);

        given()
                .contentType(ContentType.JSON)
                .body(Map.of("allowance", 100, "description", "Add 100"))
                .when()
                .post("/user/1/history")
                .then()
                .statusCode(200);
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("allowance", 20, "description", "Add 20"))
                .when()
                .post("/user/1/history")
                .then()
                .statusCode(200);
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("allowance", -10, "description", "Subtract 10"))
                .when()
                .post("/user/1/history")
                .then()
                .statusCode(200);

        // History comes back newest first: the last entry posted, -10, is at index 0 and the
        // first, 100, at index 2.
        given()
                .when()
                .get("/user/1/history")
                .then()
                .statusCode(200)
                .body("$.size()", is(3))
                .body("[0].allowance", is(-10d))
                .body("[0].description", is("Subtract 10"))
                .body("[1].allowance", is(20d))
                .body("[1].description", is("Add 20"))
                .body("[2].allowance", is(100d))
                .body("[2].description", is("Add 100"));
    }

    @Test
    void getUserAllowanceById() {
        // Uses the colour variant of the helper so that the stored colour can be read back.
        var allowanceId = createAllowanceWithColour(1, "Test History", 5000d, 10d, "#FF5733");

        // Fetching a single allowance returns the same fields as the list entry, including colour,
        // and zero progress for a new allowance.
        given()
                .when()
                .get("/user/1/allowance/" + allowanceId)
                .then()
                .statusCode(200)
                .body("id", is(allowanceId))
                .body("name", is("Test History"))
                .body("target", is(5000d))
                .body("weight", is(10d))
                .body("progress", is(0d))
                .body("colour", is("#FF5733"));

        // The list view must carry the colour too, at index 1 behind the id 0 entry.
        given()
                .when()
                .get("/user/1/allowance")
                .then()
                .statusCode(200)
                .body("$.size()", is(2))
                .body("[1].id", is(allowanceId))
                .body("[1].colour", is("#FF5733"));
    }

    @Test
    void getUserByAllowanceIdInvalidAllowance() {
        // A well-formed allowance id with no row behind it gives 404 for an existing user.
        given()
                .when()
                .get("/user/1/allowance/9999")
                .then()
                .statusCode(404);
    }

    @Test
    void getUserByAllowanceByIdInvalidUserId() {
        // An unknown user gives 404 on the single-allowance route as well.
        given()
                .when()
                .get("/user/999/allowance/1")
                .then()
                .statusCode(404);
    }

    @Test
    void getUserByAllowanceByIdBadUserId() {
        // A non-numeric user id gives 400 on this route.
        given()
                .when()
                .get("/user/bad/allowance/1")
                .then()
                .statusCode(400);
    }

    @Test
    void getUserByAllowanceByIdBadAllowanceId() {
        // A non-numeric allowance id gives 400 on this route.
        given()
                .when()
                .get("/user/1/allowance/bad")
                .then()
                .statusCode(400);
    }

    @Test
    void putAllowanceById() {
        var allowanceId = createAllowanceWithColour(1, "Test History", 5000d, 10d, "#FF5733");

        // The PUT changes all four fields at once: name, target, weight and colour. The GET below
        // checks each of them.
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("name", "Updated Allowance", "target", 6000, "weight", 15, "colour", "#3357FF"))
                .when()
                .put("/user/1/allowance/" + allowanceId)
                .then()
                .statusCode(200);

        given()
                .when()
                .get("/user/1/allowance/" + allowanceId)
                .then()
                .statusCode(200)
                .body("id", is(allowanceId))
                .body("name", is("Updated Allowance"))
                .body("target", is(6000d))
                .body("weight", is(15d))
                .body("colour", is("#3357FF"));
    }

    /**
     * With a reward of 101 and weights of 25 for id 0, 50 for the 100-target goal and 25 for the
     * 10-target goal, the assertions match this split. The 10-target goal is filled to 10. The
     * remaining 91 is shared 25:50, giving about 30.33 and 60.67, within the 0.01 tolerance of
     * 30.34 and 60.66.
     */
    @Test
    void completeTask() {
        var taskId = createTestTask(101);

        given()
                .when()
                .get("/tasks")
                .then()
                .statusCode(200)
                .body("$.size()", is(1));

        // The id 0 entry accepts a PUT with an empty name, target 0 and an empty colour. Only its
        // weight of 25 matters to the split.
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("name", "", "target", 0, "weight", 25, "colour", ""))
                .when()
                .put("/user/1/allowance/0")
                .then()
                .statusCode(200);

        // Weights of 50 and 25 plus the 25 on id 0 total 100. The 10 target on the second goal is
        // what forces the overflow in the split.
        createAllowance(1, "Test Allowance 1", 100, (double) 50);
        createAllowance(1, "Test Allowance 1", 10, (double) 25);

        // Completing the task is what credits the reward. The GET that follows checks that
        // completion also removes the task.
        given()
                .when()
                .post("/task/" + taskId + "/complete")
                .then()
                .statusCode(200);

        given()
                .when()
                .get("/task/" + taskId)
                .then()
                .statusCode(404);
        // A completed task cannot be completed, and paid, again.
        given().post("/task/" + taskId + "/complete").then().statusCode(404);

        // Entries are listed with id 0 first, then in creation order, so index 1 is the 100-target
        // goal and index 2 the 10-target goal.
        given()
                .when()
                .get("/user/1/allowance")
                .then()
                .statusCode(200)
                .body("$.size()", is(3))
                .body("[0].id", is(0))
                .body("[0].progress", closeTo(30.34d, .01))
                .body("[1].progress", closeTo(60.66d, .01))
                .body("[2].progress", closeTo(10d, .01));

        // User 2 has only its id 0 entry, so the whole reward of 101 lands there.
        given()
                .when()
                .get("/user/2/allowance")
                .then()
                .statusCode(200)
                .body("$.size()", is(1))
                .body("[0].id", is(0))
                .body("[0].progress", closeTo(101d, .01));

        // Each user gets exactly one history entry of 101. This shows the unassigned task credited
        // the full reward to both seeded users rather than dividing it between them.
        for (int userId = 1; userId <= 2; userId++) {
            given()
                    .when()
                    .get("/user/" + userId + "/history")
                    .then()
                    .statusCode(200)
                    .body("$.size()", is(1))
                    .body("[0].allowance", closeTo(101d, .01));
        }
    }

    /**
     * The only allowance, id 0, has weight 0. The test expects the reward to land on it in full
     * instead of being lost.
     */
    @Test
    void completeTaskWithNoWeights() {
        var taskId = createTestTask(101);

        given()
                .when()
                .get("/tasks")
                .then()
                .statusCode(200)
                .body("$.size()", is(1));

        given()
                .contentType(ContentType.JSON)
                .body(Map.of("name", "", "target", 0, "weight", 0, "colour", ""))
                .when()
                .put("/user/1/allowance/0")
                .then()
                .statusCode(200);

        given()
                .when()
                .post("/task/" + taskId + "/complete")
                .then()
                .statusCode(200);

        given()
                .when()
                .get("/task/" + taskId)
                .then()
                .statusCode(404);

        given()
                .when()
                .get("/user/1/allowance")
                .then()
                .statusCode(200)
                .body("$.size()", is(1))
                .body("[0].id", is(0))
                .body("[0].progress", closeTo(101d, .01));

        given()
                .when()
                .get("/user/2/allowance")
                .then()
                .statusCode(200)
                .body("$.size()", is(1))
                .body("[0].id", is(0))
                .body("[0].progress", closeTo(101d, .01));
    }

    /**
     * Both id 0 and the 1000-target goal have weight 0. The expected result is that all 101 goes
     * to id 0 and nothing to the goal.
     */
    @Test
    void completeTaskAllowanceWeightsSumTo0() {
        var taskId = createTestTask(101);

        given()
                .when()
                .get("/tasks")
                .then()
                .statusCode(200)
                .body("$.size()", is(1));

        given()
                .contentType(ContentType.JSON)
                .body(Map.of("name", "", "target", 0, "weight", 0, "colour", ""))
                .when()
                .put("/user/1/allowance/0")
                .then()
                .statusCode(200);

        createAllowance(1, "Test Allowance 1", 1000, 0d);

        given()
                .when()
                .post("/task/" + taskId + "/complete")
                .then()
                .statusCode(200);

        given()
                .when()
                .get("/user/1/allowance")
                .then()
                .statusCode(200)
                .body("$.size()", is(2))
                .body("[0].id", is(0))
                .body("[0].progress", closeTo(101d, .01))
                .body("[1].progress", closeTo(0d, .01));
    }

    @Test
    void completeTaskInvalidId() {
        // Completing an unknown task gives 404.
        given()
                .when()
                .post("/task/999/complete")
                .then()
                .statusCode(404);
    }

    /**
     * Id 0 is set to weight 0, so the whole task reward of 100 goes to the one goal, whose target
     * is also 100. That fills the goal before it is completed.
     */
    @Test
    void completeAllowance() {
        createTestTask(100);
        createAllowance(1, "Test Allowance 1", 100, (double) 50);

        given()
                .contentType(ContentType.JSON)
                .body(Map.of("name", "", "target", 0, "weight", 0, "colour", ""))
                .when()
                .put("/user/1/allowance/0")
                .then()
                .statusCode(200);

        // Task id 1 is the task created above, because clean and migrate restart the ids.
        given()
                .when()
                .post("/task/1/complete")
                .then()
                .statusCode(200);

        // Index 1 is the only allowance created, since id 0 is always listed first.
        int allowanceId = given()
                .when()
                .get("/user/1/allowance")
                .then()
                .statusCode(200)
                .extract()
                .path("[1].id");

        // Completing the goal removes it, as the 404 below confirms.
        given()
                .when()
                .post("/user/1/allowance/" + allowanceId + "/complete")
                .then()
                .statusCode(200);

        // Verify allowance was removed
        given()
                .when()
                .get("/user/1/allowance/" + allowanceId)
                .then()
                .statusCode(404);

        // Newest first: the completion is recorded as minus the goal's target (-100), labelled
        // with the goal's name. Below it is the task credit of 100, labelled with the task's name.
        given()
                .when()
                .get("/user/1/history")
                .then()
                .statusCode(200)
                .body("$.size()", is(2))
                .body("[0].allowance", closeTo(-100d, .01))
                .body("[0].description", is("Allowance completed: Test Allowance 1"))
                .body("[1].allowance", closeTo(100d, .01))
                .body("[1].description", is("Task completed: Test Task"));
    }

    @Test
    void completeAllowanceInvalidUserId() {
        // Completing an allowance of an unknown user gives 404.
        given()
                .when()
                .post("/user/999/allowance/1/complete")
                .then()
                .statusCode(404);
    }

    @Test
    void completeAllowanceInvalidAllowanceId() {
        // Completing an unknown allowance of an existing user gives 404.
        given()
                .when()
                .post("/user/1/allowance/999/complete")
                .then()
                .statusCode(404);
    }

    @Test
    void putBulkAllowance() {
        // Two goals with weights 1 and 2, both later overwritten by the bulk update.
        var id1 = createAllowance(1, "Test Allowance 1", 1000d, 1d);
        var id2 = createAllowance(1, "Test Allowance 2", 1000d, 2d);

        // The bulk body lists id 0 in the middle. The response is still ordered id 0 first, then
        // by creation, so request order does not set list order.
        given()
                .contentType(ContentType.JSON)
                .body(List.of(
                        Map.of("id", id1, "weight", 5),
                        Map.of("id", 0, "weight", 99),
                        Map.of("id", id2, "weight", 10)
                ))
                .when()
                .put("/user/1/allowance")
                .then()
                .statusCode(200);

        given()
                .when()
                .get("/user/1/allowance")
                .then()
                .statusCode(200)
                .body("$.size()", is(3))
                .body("[0].id", is(0))
                .body("[0].weight", closeTo(99d, .01))
                .body("[1].id", is(id1))
                .body("[1].weight", closeTo(5d, .01))
                .body("[2].id", is(id2))
                .body("[2].weight", closeTo(10d, .01));
    }

    /**
     * Adding to a goal whose target of 1000 is far off puts the whole 10 into it, with nothing
     * spilling elsewhere.
     */
    @Test
    void addAllowanceSimple() {
        var allowanceId = createAllowance(1, "Test Allowance 1", 1000d, 1d);

        given()
                .contentType(ContentType.JSON)
                .body(Map.of("amount", 10, "description", "Added to allowance 1"))
                .when()
                .post("/user/1/allowance/" + allowanceId + "/add")
                .then()
                .statusCode(200);

        given()
                .when()
                .get("/user/1/allowance")
                .then()
                .statusCode(200)
                .body("[1].id", is(allowanceId))
                .body("[1].progress", closeTo(10d, .01));

        // A single history entry records the added amount with the caller's description.
        given()
                .when()
                .get("/user/1/history")
                .then()
                .statusCode(200)
                .body("$.size()", is(1))
                .body("[0].allowance", closeTo(10d, .01))
                .body("[0].description", is("Added to allowance 1"));
    }

    /**
     * Worked spill: 10 is added to goal 1, whose target is 5. Goal 1 fills to 5. The 5 left over
     * is split by weight 1:1 between goal 2 and id 0, giving 2.5 each.
     */
    @Test
    void addAllowanceWithSpillage() {
        var id1 = createAllowance(1, "Test Allowance 1", 5d, 1d);
        var id2 = createAllowance(1, "Test Allowance 2", 5d, 1d);
        // The weight of 1 on id 0 lets it share the overflow equally with goal 2.
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("name", "", "target", 0, "weight", 1, "colour", ""))
                .when()
                .put("/user/1/allowance/0")
                .then()
                .statusCode(200);

        given()
                .contentType(ContentType.JSON)
                .body(Map.of("amount", 10, "description", "Added to allowance 1"))
                .when()
                .post("/user/1/allowance/" + id1 + "/add")
                .then()
                .statusCode(200);

        given()
                .when()
                .get("/user/1/allowance")
                .then()
                .statusCode(200)
                .body("[1].id", is(id1))
                .body("[1].progress", closeTo(5d, .01))
                .body("[2].id", is(id2))
                .body("[2].progress", closeTo(2.5d, .01))
                .body("[0].id", is(0))
                .body("[0].progress", closeTo(2.5d, .01));

        // Although the amount spread over three allowances, history holds one entry for the full
        // 10.
        given()
                .when()
                .get("/user/1/history")
                .then()
                .statusCode(200)
                .body("$.size()", is(1))
                .body("[0].allowance", closeTo(10d, .01))
                .body("[0].description", is("Added to allowance 1"));
    }

    /** The target drops to 5 below the balance of 8, so a further 1 all overflows to id 0. */
    @Test
    void addAllowanceAboveTarget() {
        var id = createAllowance(1, "Test Allowance 1", 10d, 1d);
        given().contentType(ContentType.JSON).body(Map.of("amount", 8, "description", "a"))
                .post("/user/1/allowance/" + id + "/add").then().statusCode(200);
        given().contentType(ContentType.JSON)
                .body(Map.of("name", "Test Allowance 1", "target", 5, "weight", 1, "colour", ""))
                .put("/user/1/allowance/" + id).then().statusCode(200);
        given().contentType(ContentType.JSON).body(Map.of("amount", 1, "description", "b"))
                .post("/user/1/allowance/" + id + "/add").then().statusCode(200);
        given().get("/user/1/allowance").then()
                .body("[0].progress", closeTo(1d, .01)).body("[1].progress", closeTo(8d, .01));
    }

    @Test
    void addAllowanceUnknownId() {
        // An unknown allowance gives 404 and leaves no history behind.
        given().contentType(ContentType.JSON).body(Map.of("amount", 10, "description", "a"))
                .post("/user/1/allowance/99/add").then().statusCode(404);
        given().get("/user/1/history").then().body("$.size()", is(0));
    }

    @Test
    void addAllowanceIdZero() {
        // The created goal has weight 1 and a distant target, yet adding to id 0 must not hand any
        // of the 10 to it.
        createAllowance(1, "Test Allowance 1", 1000d, 1d);

        given()
                .contentType(ContentType.JSON)
                .body(Map.of("amount", 10, "description", "Added to allowance 1"))
                .when()
                .post("/user/1/allowance/0/add")
                .then()
                .statusCode(200);

        // All 10 lands on id 0 itself.
        given()
                .when()
                .get("/user/1/allowance")
                .then()
                .statusCode(200)
                .body("[0].id", is(0))
                .body("[0].progress", closeTo(10d, .01));

        given()
                .when()
                .get("/user/1/history")
                .then()
                .statusCode(200)
                .body("$.size()", is(1))
                .body("[0].allowance", closeTo(10d, .01))
                .body("[0].description", is("Added to allowance 1"));
    }

    @Test
    void subtractAllowanceSimple() {
        // Target 1000 leaves room, so neither the add nor the subtraction is capped.
        var allowanceId = createAllowance(1, "Test Allowance 1", 1000d, 1d);

        given()
                .contentType(ContentType.JSON)
                .body(Map.of("amount", 10, "description", "Added to allowance 1"))
                .when()
                .post("/user/1/allowance/" + allowanceId + "/add")
                .then()
                .statusCode(200);

        // A negative amount on the same route subtracts: 10 - 2.5 = 7.5.
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("amount", -2.5, "description", "Added to allowance 1"))
                .when()
                .post("/user/1/allowance/" + allowanceId + "/add")
                .then()
                .statusCode(200);

        given()
                .when()
                .get("/user/1/allowance")
                .then()
                .statusCode(200)
                .body("[1].id", is(allowanceId))
                .body("[1].progress", closeTo(7.5d, .01));

        // Each add or subtract becomes its own history entry, newest first, so -2.5 precedes 10.
        given()
                .when()
                .get("/user/1/history")
                .then()
                .statusCode(200)
                .body("$.size()", is(2))
                .body("[0].allowance", closeTo(-2.5d, .01))
                .body("[0].description", is("Added to allowance 1"))
                .body("[1].allowance", closeTo(10d, .01))
                .body("[1].description", is("Added to allowance 1"));
    }

    @Test
    void subtractAllowanceIdZero() {
        // Same sequence as subtractAllowanceSimple, but aimed at id 0 while a weighted goal
        // exists.
        createAllowance(1, "Test Allowance 1", 1000d, 1d);

        given()
                .contentType(ContentType.JSON)
                .body(Map.of("amount", 10, "description", "Added to allowance 1"))
                .when()
                .post("/user/1/allowance/0/add")
                .then()
                .statusCode(200);

        given()
                .contentType(ContentType.JSON)
                .body(Map.of("amount", -2.5, "description", "Added to allowance 1"))
                .when()
                .post("/user/1/allowance/0/add")
                .then()
                .statusCode(200);

        // Id 0 ends at 10 - 2.5 = 7.5, so neither the add nor the subtraction touches the other
        // goal.
        given()
                .when()
                .get("/user/1/allowance")
                .then()
                .statusCode(200)
                .body("[0].id", is(0))
                .body("[0].progress", closeTo(7.5d, .01));

        given()
                .when()
                .get("/user/1/history")
                .then()
                .statusCode(200)
                .body("$.size()", is(2))
                .body("[0].allowance", closeTo(-2.5d, .01))
                .body("[0].description", is("Added to allowance 1"))
                .body("[1].allowance", closeTo(10d, .01))
                .body("[1].description", is("Added to allowance 1"));
    }

    /**
     * Both goals belong to user 1. The transfer body names only allowance ids, so ownership is
     * derived on the server from those ids.
     */
    @Test
    void transferSuccessful() {
        int id1 = createAllowance(1, "From Allowance", 100d, 1d);
        int id2 = createAllowance(1, "To Allowance", 100d, 1d);

        // Funds the source goal to 30 so the transfer of 10 is covered.
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("amount", 30, "description", "funds"))
                .when()
                .post("/user/1/allowance/" + id1 + "/add")
                .then()
                .statusCode(200);

        given()
                .contentType(ContentType.JSON)
                .body(Map.of("from", id1, "to", id2, "amount", 10))
                .when()
                .post("/transfer")
                .then()
                .statusCode(200)
                .body("message", is("Transfer successful"));

        // The source drops from 30 to 20 and the target rises from 0 to 10.
        given()
                .when()
                .get("/user/1/allowance")
                .then()
                .statusCode(200)
                .body("[1].progress", closeTo(20d, .01))
                .body("[2].progress", closeTo(10d, .01));
    }

    /**
     * The destination's target is 5 and 10 is requested. Only 5 moves, so both end at 5 and the
     * source keeps the rest.
     */
    @Test
    void transferCapsAtTarget() {
        int id1 = createAllowance(1, "From Allowance", 100d, 1d);
        int id2 = createAllowance(1, "To Allowance", 5d, 1d);

        given()
                .contentType(ContentType.JSON)
                .body(Map.of("amount", 10, "description", "funds"))
                .when()
                .post("/user/1/allowance/" + id1 + "/add")
                .then()
                .statusCode(200);

        given()
                .contentType(ContentType.JSON)
                .body(Map.of("from", id1, "to", id2, "amount", 10))
                .when()
                .post("/transfer")
                .then()
                .statusCode(200);

        given()
                .when()
                .get("/user/1/allowance")
                .then()
                .statusCode(200)
                .body("[1].progress", closeTo(5d, .01))
                .body("[2].progress", closeTo(5d, .01));
    }

    /**
     * Goals of different users cannot exchange funds; the source is funded, so the 400 comes from
     * the ownership rule alone.
     */
    @Test
    void transferDifferentUsersFails() {
        int id1 = createAllowance(1, "User1 Allowance", 100d, 1d);
        int id2 = createAllowance(2, "User2 Allowance", 100d, 1d);

        given()
                .contentType(ContentType.JSON)
                .body(Map.of("amount", 10, "description", "funds"))
                .when()
                .post("/user/1/allowance/" + id1 + "/add")
                .then()
                .statusCode(200);

        given()
                .contentType(ContentType.JSON)
                .body(Map.of("from", id1, "to", id2, "amount", 5))
                .when()
                .post("/transfer")
                .then()
                .statusCode(400);
    }

    @Test
    void transferInsufficientFunds() {
        // The source has no progress, so a transfer of 10 gives 400 with an error mentioning
        // "insufficient" in any case.
        int id1 = createAllowance(1, "From Allowance", 100d, 1d);
        int id2 = createAllowance(1, "To Allowance", 100d, 1d);

        given()
                .contentType(ContentType.JSON)
                .body(Map.of("from", id1, "to", id2, "amount", 10))
                .when()
                .post("/transfer")
                .then()
                .statusCode(400)
                .body("error", containsStringIgnoringCase("insufficient"));
    }

    @Test
    void transferNotFound() {
        // Ids 999 and 1000 do not exist on the fresh database, so the transfer gives 404.
        given()
                .contentType(ContentType.JSON)
                .body(Map.of("from", 999, "to", 1000, "amount", 1))
                .when()
                .post("/transfer")
                .then()
                .statusCode(404);
    }

    /**
     * The page at / through its forms: the users without a cookie, then as user 1 an allowance and
     * a task whose completion, refused without the cookie, credits its reward, and an empty name
     * rejected.
     */
    @Test
    void page() {
        given().basePath("").get("/").then().statusCode(200).body(containsString("Testkid"));
        given().basePath("").cookie("user", "1").formParam("name", "Bike").formParam("target", 50)
                .formParam("weight", 1).post("/createAllowance").then().statusCode(302);
        given().basePath("").cookie("user", "1").formParam("name", "Dishes").formParam("reward", 10)
                .post("/createTask").then().statusCode(302);
        given().basePath("").post("/completeTask?task=1");
        given().get("/tasks").then().body("$.size()", is(1));
        given().basePath("").cookie("user", "1").post("/completeTask?task=1");
        given().basePath("").cookie("user", "1").get("/").then().statusCode(200)
                .body(containsString("Bike"), containsString("<td>10.0</td>"),
                        containsString("Task completed: Dishes"));
        given().basePath("").cookie("user", "1").formParam("name", "").formParam("reward", 10)
                .post("/createTask").then().statusCode(200).body(containsString("Invalid input"));
    }

    /**
     * Always uses the name "Test Task", which several tests assert. Asserting 201 here makes a
     * failed creation fail the calling test at once, instead of producing a null id.
     */
    private int createTestTask(int reward) {
        return given()
                .contentType(ContentType.JSON)
                .body(Map.of("name", "Test Task", "reward", reward))
                .when()
                .post("/tasks")
                .then()
                .statusCode(201)
                .extract()
                .path("id");
    }

    /**
     * The body has no colour key. int arguments at call sites widen to double, so target and
     * weight go out as JSON numbers such as 100.0.
     */
    private int createAllowance(int userId, String name, double target, double weight) {
        return given()
                .contentType(ContentType.JSON)
                .body(Map.of("name", name, "target", target, "weight", weight))
                .when()
                .post("/user/" + userId + "/allowance")
                .then()
                .statusCode(201)
                .extract()
                .path("id");
    }

    /**
     * Same as createAllowance but also sends the colour. Map.of rejects null values, so the colour
     * passed in must not be null.
     */
    private int createAllowanceWithColour(int userId, String name, double target, double weight, String colour) {
        return given()
                .contentType(ContentType.JSON)
                .body(Map.of("name", name, "target", target, "weight", weight, "colour", colour))
                .when()
                .post("/user/" + userId + "/allowance")
                .then()
                .statusCode(201)
                .extract()
                .path("id");
    }
}
