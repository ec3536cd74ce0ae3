/*
 * Starts the gateway on a random port against one MockAbsServer shared by every test and drives it
 * through WebTestClient: the status page, log in, refresh, session configuration, forwarding and
 * each refusal of the filters. Tests that change the mock's failure fields restore them in
 * finally. Session workstations live in the singleton SessionManager and test order is not fixed,
 * so each test that forwards a call posts its own workstation first.
 */
package obvatia.rest.apigateway;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.rest.apigateway.services.cache.SessionManager;

import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class GatewayApplicationTests {

    /**
     * Static so it is started before the Spring context, when the property source below asks for
     * its uri.
     */
    static final MockAbsServer absServer = new MockAbsServer();

    @DynamicPropertySource
    static void absServerUri(DynamicPropertyRegistry registry) {
        // Given as a method reference, so the gateway is pointed at the port the mock actually
        // got.
        registry.add("abs.server.uri", absServer::uri);
    }

    @Autowired
    WebTestClient client;

    /**
     * Every post sends an Authorization header; the refresh tests pass "", which still sends
     * "Bearer " with no token.
     */
    private WebTestClient.ResponseSpec post(String path, Object body, String token) {
        return client.post().uri(path).headers(h -> h.setBearerAuth(token)).bodyValue(body).exchange();
    }

    @Test
    void statusTellsWhetherTheServerAnswers() {
        client.get().uri("/").exchange().expectBody(String.class).isEqualTo("Gateway up and connected to the Abssolute server.");
        // The mock now drops the connection after reading each request, so the gateway can't reach
        // it.
        absServer.down = true;
        try {
            client.get().uri("/").exchange().expectBody(String.class).isEqualTo("Error: Gateway connection to the Abssolute server not established.");
        } finally {
            // Reset in finally so a failed assertion doesn't leave the shared mock down for later
            // tests.
            absServer.down = false;
        }
    }

    @Test
    void logInReturnsTheServersTokensAndRefusesAWrongPassword() {
        // Matches the mock's demo user; the refresh token in the answer comes from the cookie the
        // mock sets, since its body has only the auth token.
        client.post().uri("/authentication/authenticate").bodyValue(Map.of("username", "demo", "password", "demo123")).exchange()
                .expectStatus().isOk().expectBody().jsonPath("$.authToken").isNotEmpty().jsonPath("$.refreshToken").isNotEmpty();
        client.post().uri("/authentication/authenticate").bodyValue(Map.of("username", "demo", "password", "wrong")).exchange()
                .expectStatus().isUnauthorized().expectBody().jsonPath("$.message").isEqualTo("The username or password provided is incorrect");
    }

    @Test
    void refreshReturnsNewTokensAndRefusesAnUnreadableOrRejectedOne() {
        // Signed with the mock's secret for user demo, id 1, and valid for 600 seconds.
        String refreshToken = MockAbsServer.token("demo", 1, 600);
        post("/authentication/refresh", Map.of("refreshToken", refreshToken), "").expectStatus().isOk().expectBody()
                .jsonPath("$.authToken").isEqualTo("new-auth").jsonPath("$.refreshToken").isEqualTo("new-refresh");
        // The gateway hands the refresh token to the server in the Cookie header, in the form
        // CookieInterceptor.buildCookieHeader writes.
        assertThat(absServer.lastRequest.getHeader("Cookie")).contains("refreshTokenValue=" + refreshToken);

        post("/authentication/refresh", Map.of("refreshToken", "unreadable"), "").expectStatus().isUnauthorized();
        try {
            // A 204 with no body and a 401 from the server must both come out as the same 401 and
            // message.
            for (int rejectedWith : new int[] {204, 401}) {
                absServer.refreshRejectedWith = rejectedWith;
                post("/authentication/refresh", Map.of("refreshToken", refreshToken), "").expectStatus().isUnauthorized()
                        .expectBody().jsonPath("$.message").isEqualTo("The refresh token provided is expired or invalid!");
            }
        } finally {
            // Zero makes the mock accept refreshes again.
            absServer.refreshRejectedWith = 0;
        }
    }

    @Test
    void sessionConfigurationKeepsTheUsersWorkstation() {
        String token = MockAbsServer.token("demo", 1, 60);
        // WS01 is the only code the mock knows; its answer has id 10, business unit 3, plant
        // department 4 and plant P01.
        post("/sessionConfiguration", Map.of("workstationCode", "WS01"), token).expectStatus().isOk().expectBody().jsonPath("$.code").isEqualTo("OK");
        // Reads the singleton directly: the workstation is stored under the token's user id, 1.
        assertThat(SessionManager.getInstance().getSessionWorkstation(1L).getPlant().getCode()).isEqualTo("P01");

        // A body without workstationCode is a bad request.
        post("/sessionConfiguration", Map.of(), token).expectStatus().isBadRequest();
        // For any other code the mock answers 200 with an empty body, which the gateway turns into
        // 404.
        post("/sessionConfiguration", Map.of("workstationCode", "NOPE"), token).expectStatus().isNotFound()
                .expectBody().jsonPath("$.message").isEqualTo("Invalid workstation code!");
    }

    @Test
    void apiCallIsForwardedWithTheSessionHeader() {
        String token = MockAbsServer.token("demo", 1, 60);
        post("/sessionConfiguration", Map.of("workstationCode", "WS01"), token).expectStatus().isOk();

        // A client-sent X-Abs-Session must not reach the server beside the gateway's own; the
        // checks below expect exactly one.
        client.get().uri("/customers/7?active=true").headers(h -> h.setBearerAuth(token)).header("X-Abs-Session", "e30=").exchange()
                .expectStatus().isOk().expectBody().jsonPath("$.forwarded").isEqualTo(true);
        // The route puts /gateway in front of the path and keeps the query string.
        assertThat(absServer.lastRequest.getPath()).isEqualTo("/gateway/customers/7?active=true");
        // The bearer token goes on to the server unchanged.
        assertThat(absServer.lastRequest.getHeader("Authorization")).isEqualTo("Bearer " + token);
        assertThat(absServer.lastRequest.getHeaders().values("X-Abs-Session")).hasSize(1);
        // The header is Base64 of JSON that joins the workstation (id 10, business unit 3, plant
        // department 4) with the user (id 1, language 2).
        assertThat(new String(Base64.getDecoder().decode(absServer.lastRequest.getHeader("X-Abs-Session"))))
                .contains("\"businessUnitID\":3", "\"languageID\":2", "\"workstationID\":10", "\"sysUserID\":1", "\"plantDepartmentID\":4");
    }

    /**
     * A null authorization sends no Authorization header; each refusal is expected to carry a JSON
     * message field.
     */
    private void assertRefused(HttpMethod method, String path, String authorization, HttpStatus status, String message) {
        client.method(method).uri(path).headers(h -> {
            if (authorization != null) {
                h.set("Authorization", authorization);
            }
        }).exchange().expectStatus().isEqualTo(status).expectBody().jsonPath("$.message").isEqualTo(message);
    }

    @Test
    void apiCallIsRefusedWithoutValidTokenSessionModuleOrRight() {
        String token = MockAbsServer.token("demo", 1, 60);
        post("/sessionConfiguration", Map.of("workstationCode", "WS01"), token).expectStatus().isOk();

        assertRefused(HttpMethod.GET, "/customers", null, HttpStatus.UNAUTHORIZED, "Missing authorization information");
        // Only the Bearer scheme is accepted, even with a valid token.
        assertRefused(HttpMethod.GET, "/customers", "Basic " + token, HttpStatus.UNAUTHORIZED, "Incorrect authorization structure");
        // The signature is valid, but user id 9 is not in the mock's list.
        assertRefused(HttpMethod.GET, "/customers", "Bearer " + MockAbsServer.token("ghost", 9, 60), HttpStatus.UNAUTHORIZED, "Invalid user");
        // Expired 60 seconds ago; an expired token gets its own message, unlike an unreadable one.
        assertRefused(HttpMethod.GET, "/customers", "Bearer " + MockAbsServer.token("demo", 1, -60), HttpStatus.UNAUTHORIZED, "JWT Token has expired");
        assertRefused(HttpMethod.GET, "/customers", "Bearer not-a-token", HttpStatus.UNAUTHORIZED, "Invalid token");
        // User 2 exists and may read customers but has set no workstation, so the answer is 403,
        // not 401.
        assertRefused(HttpMethod.GET, "/customers", "Bearer " + MockAbsServer.token("nosession", 2, 60), HttpStatus.FORBIDDEN, "Session configuration is missing!");
        // demo holds every right on wearers, but plant P01 is licensed only for REST_CUSTOMER.
        assertRefused(HttpMethod.GET, "/wearers/1", "Bearer " + token, HttpStatus.FORBIDDEN, "Unauthorized, module is missing");
        // The licence allows customers here; demo's flags there are 1110, so DELETE is refused.
        assertRefused(HttpMethod.DELETE, "/customers/7", "Bearer " + token, HttpStatus.FORBIDDEN, "Unauthorized, user has no access");
        // Forwarded although P01 lists no module for scans; demo may read scans.
        client.get().uri("/scans").headers(h -> h.setBearerAuth(token)).exchange().expectStatus().isOk();
        assertThat(absServer.lastRequest.getPath()).isEqualTo("/gateway/scans");
    }
}
