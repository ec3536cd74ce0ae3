/*
 * Builds the error body for failed reactive requests. It takes Spring Boot's default error
 * attributes with the exception message forced in, logs them once as a JSON string, and returns
 * the same map unchanged.
 */
package obvatia.rest.apigateway;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.reactive.error.DefaultErrorAttributes;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerRequest;

@Component
public class GlobalErrorAttributes extends DefaultErrorAttributes {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public Map<String, Object> getErrorAttributes(ServerRequest request, ErrorAttributeOptions options) {
        // MESSAGE is included whatever options the caller passed, so the message field appears
        // both in the client's error body and in the log line below.
        Map<String, Object> errorAttributes = super.getErrorAttributes(
                request,
                options.including(ErrorAttributeOptions.Include.MESSAGE)
                );

        log.error("Error: {}", fromMapToJsonString(errorAttributes));

        return errorAttributes;
    }

    private String fromMapToJsonString(Map<String, Object> errorAttributes) {
        try {
            // A new ObjectMapper is created on each call; this method runs only while building an
            // error response.
            return new ObjectMapper().writeValueAsString(errorAttributes);
        } catch (JsonProcessingException e) {
            log.error(e.getMessage());
            // On a serialisation failure, the mapper's message is logged and the error line prints
            // "Error: " with nothing after it.
            return "";
        }
    }
}
