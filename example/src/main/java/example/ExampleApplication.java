/*
 * Runs a Spring Boot service whose component scan reaches the library's packages, so the library's
 * beans and filters join the application. The single GET endpoint returns the user context held
 * for the current request, as the filters left it.
 */
package example;

import com.norriria.usercontext.UserContext;
import com.norriria.usercontext.UserContextHolder;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A service that signs its users in through the library: its one endpoint answers the user
 * context that the library set for the request.
 */
@SpringBootApplication(scanBasePackages = "com.norriria")
@RestController
public class ExampleApplication {
    @GetMapping("/rest/v1/user")
    public UserContext user() {
        return UserContextHolder.getUserContext();
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
