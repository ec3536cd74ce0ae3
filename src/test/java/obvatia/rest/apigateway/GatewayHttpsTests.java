/*
 * Runs the gateway against a mock server that serves https with a newly generated self-signed
 * certificate. The certificate is written into trustedCAs/ before the Spring context starts and
 * named through abs.trusted.ca, so the gateway can trust it. The status page and a forwarded call
 * must then succeed over https. After all tests the file is deleted, and the folder too when this
 * class created it.
 */
package obvatia.rest.apigateway;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The server on https with a certificate of its own, which trustedCAs/ holds while the tests run.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class GatewayHttpsTests {

    /**
     * Self-signed, with localhost as its subject alternative name.
     */
    static final HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    /**
     * Started here, before the context, so the property source below can read its uri.
     */
    static final MockAbsServer absServer = new MockAbsServer(new HandshakeCertificates.Builder().heldCertificate(certificate).build());
    static final Path trustedCAs = Path.of("trustedCAs");
    static final Path caFile = trustedCAs.resolve("mock-abs-server-test.crt");
    static boolean createdTrustedCAs;

    @DynamicPropertySource
    static void absServer(DynamicPropertyRegistry registry) throws IOException {
        // Checked before the folder is created, so cleanup removes the folder only when this class
        // made it.
        createdTrustedCAs = !Files.exists(trustedCAs);
        Files.createDirectories(trustedCAs);
        Files.writeString(caFile, certificate.certificatePem());
        registry.add("abs.server.uri", absServer::uri);
        // Only the file name is passed; the folder is trustedCAs/.
        registry.add("abs.trusted.ca", () -> caFile.getFileName().toString());
    }

    @AfterAll
    static void removeCaFile() throws IOException {
        // Files.delete throws on a non-empty folder, so the file must go first.
        Files.delete(caFile);
        if (createdTrustedCAs) {
            Files.delete(trustedCAs);
        }
    }

    @Autowired
    WebTestClient client;

    @Test
    void statusAndForwardedCallTrustTheServersCa() {
        // Passes only if the gateway's client trusts the mock's certificate.
        client.get().uri("/").exchange().expectBody(String.class).isEqualTo("Gateway up and connected to the Abssolute server.");

        String token = MockAbsServer.token("demo", 1, 60);
        client.post().uri("/sessionConfiguration").headers(h -> h.setBearerAuth(token)).bodyValue(Map.of("workstationCode", "WS01"))
                .exchange().expectStatus().isOk();
        client.get().uri("/customers/7").headers(h -> h.setBearerAuth(token)).exchange()
                .expectStatus().isOk().expectBody().jsonPath("$.forwarded").isEqualTo(true);
    }
}
