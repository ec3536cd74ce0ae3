/*
 * Answers the gateway's back-office calls from a MockWebServer started in the constructor,
 * choosing a reply by path in dispatch: status, the JWT secret, the user list, licence modules,
 * workstation lookup, log in, refresh, and {"forwarded":true} for anything else. Tests set its
 * volatile fields to make it drop connections or reject refreshes, and read lastRequest to check
 * what the gateway sent. token() signs with the same secret the mock hands out as jwtSecret, so
 * the gateway accepts the tokens it makes.
 */
package obvatia.rest.apigateway;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import obvatia.rest.apigateway.utils.ABSSHA512Encryption;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;

/**
 * The back-office server inside the tests: user "demo" (id 1, password "demo123") may read but not
 * delete customers, may use wearers and read scans; "nosession" (id 2) may read customers. Plant
 * P01 of workstation WS01 is licensed for REST_CUSTOMER only.
 */
class MockAbsServer extends Dispatcher {

    /**
     * Handed to the gateway as jwtSecret; signing with HS512 needs a key of at least 64 bytes,
     * which this string exceeds.
     */
    static final String SECRET = "a-test-secret-that-signs-hs512-tokens-and-is-longer-than-sixty-four-bytes";

    final MockWebServer server = new MockWebServer();
    /**
     * Volatile because the tests write these fields while the mock's own threads read them in
     * dispatch.
     */
    volatile boolean down;
    /**
     * Any other value is sent as the refresh call's HTTP status with an empty body.
     */
    volatile int refreshRejectedWith; // 0: the refresh is accepted
    /**
     * Only the latest request is kept, so the tests check it right after the call they care about.
     */
    volatile RecordedRequest lastRequest;

    MockAbsServer() {
        this(null);
    }

    /**
     * Serves https with the given certificates, http when null.
     */
    MockAbsServer(HandshakeCertificates certificates) {
        // false means the mock serves https itself rather than acting as a tunnelling proxy.
        if (certificates != null) {
            server.useHttps(certificates.sslSocketFactory(), false);
        }
        // Set before start so every request goes through dispatch.
        server.setDispatcher(this);
        try {
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    String uri() {
        // url("") ends in a slash, which is removed so the gateway can add paths that start with
        // "/".
        return server.url("").toString().replaceAll("/$", "");
    }

    static String token(String userName, long userId, long secondsValid) {
        // A negative secondsValid gives a token already expired, as the expiry test uses; userId
        // is written as a number claim.
        return Jwts.builder().setSubject(userName).claim("userId", userId)
                .setExpiration(new Date(System.currentTimeMillis() + secondsValid * 1000))
                .signWith(Keys.hmacShaKeyFor(SECRET.getBytes(StandardCharsets.UTF_8)), SignatureAlgorithm.HS512).compact();
    }

    private static String user(long id, String name, String password, String resource, String rights) {
        // split("") gives one string per character, so "1110" yields 1, 1, 1, 0 for retrieve,
        // create, update and delete; rights needs at least four characters.
        String[] flags = rights.split("");
        // The password is stored as its SHA-512 hex, so the gateway's hashing of a typed password
        // can match it.
        return "{\"restSystemUser\":{\"id\":" + id + ",\"userName\":\"" + name + "\",\"password\":\"" + ABSSHA512Encryption.encrypt(password)
                + "\",\"languageId\":2},\"restResource\":{\"resourceName\":\"" + resource + "\"},\"allowRetrieve\":" + flags[0]
                + ",\"allowCreate\":" + flags[1] + ",\"allowUpdate\":" + flags[2] + ",\"allowDelete\":" + flags[3] + "}";
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // Recorded before the down check, so a dropped request is still visible to the tests.
        lastRequest = request;
        if (down) {
            return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        }
        // Matched on the encoded path alone; only the workstation case reads a query parameter.
        switch (request.getRequestUrl().encodedPath()) {
        case "/monitoring/webServerStatus":
            return new MockResponse().setBody("UP");
        case "/gateway/configuration":
            return json("{\"jwtSecret\":\"" + SECRET + "\"}");
        case "/gateway/systemUsers/gatewayUsers":
            // demo appears three times with the same id, name and hash, once per resource;
            // nosession may only read customers.
            return json("[" + user(1, "demo", "demo123", "customers", "1110") + "," + user(1, "demo", "demo123", "wearers", "1111") + ","
                    + user(1, "demo", "demo123", "scans", "1000") + "," + user(2, "nosession", "pw", "customers", "1000") + "]");
        case "/gateway/modules":
            return json("{\"licenseModuleValuesPerPlant\":{\"P01\":{\"REST_CUSTOMER\":\"1\"}}}");
        case "/gateway/workstation":
            // Any other code, or none, gets 200 with an empty body.
            return "WS01".equals(request.getRequestUrl().queryParameter("workstationCode"))
                    ? json("{\"id\":10,\"code\":\"WS01\",\"businessUnitID\":3,\"plantDepartmentID\":4,\"plant\":{\"code\":\"P01\"}}")
                    : new MockResponse();
        case "/authentication/authenticate":
            // The auth token is in the body; the refresh token, valid for 600 seconds, comes only
            // in a Set-Cookie.
            return json("{\"authToken\":\"" + token("demo", 1, 60) + "\"}")
                    .addHeader("Set-Cookie", "refreshTokenValue=" + token("demo", 1, 600) + "; Path=/");
        case "/authentication/refresh":
            // On success both new tokens come only as cookies with no body, so the gateway has to
            // read them from Set-Cookie.
            return refreshRejectedWith != 0 ? new MockResponse().setResponseCode(refreshRejectedWith)
                    : new MockResponse().addHeader("Set-Cookie", "authTokenValue=new-auth; Path=/")
                            .addHeader("Set-Cookie", "refreshTokenValue=new-refresh; Path=/");
        default:
            // Each forwarded API call, such as /gateway/customers/7, lands here.
            return json("{\"forwarded\":true}");
        }
    }
}
