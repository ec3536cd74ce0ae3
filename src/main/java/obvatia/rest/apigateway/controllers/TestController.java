/*
 * Answers GET / with a plain-text line saying whether the backend server's status endpoint could
 * be reached.
 */
package obvatia.rest.apigateway.controllers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/")
public class TestController {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    private final RestTemplate restTemplate;

    @Value("${abs.server.uri}")
    private String uri;

    public TestController(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @GetMapping
    public String test() {
        try {
            // The reply is discarded; only whether the call throws matters.
            restTemplate.getForObject(uri + "/monitoring/webServerStatus", String.class);
            return "Gateway up and connected to the Abssolute server.";
        } catch (Exception ex) {
            // Failures are logged with their stack trace and still answered with normal text.
            // Callers must read the text, not the status, to tell the two cases apart.
            log.error(ex.getMessage(), ex);
            return "Error: Gateway connection to the Abssolute server not established.";
        }
    }
}
