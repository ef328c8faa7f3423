/*
 * Starts the allowance planner as a Spring Boot application; component scanning from this package
 * picks up the controllers and services beneath it.
 */
package be.fendador.allowanceplanner;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class AllowancePlannerApplication {

    public static void main(String[] args) {
        SpringApplication.run(AllowancePlannerApplication.class, args);
    }

}
