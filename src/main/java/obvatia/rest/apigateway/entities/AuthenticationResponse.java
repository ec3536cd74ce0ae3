package obvatia.rest.apigateway.entities;

/**
 * Answer of the gateway's log in and refresh: the token for API calls and the one for the next
 * refresh.
 */
public class AuthenticationResponse {

    private final String authToken;
    private final String refreshToken;

    public AuthenticationResponse(String authToken, String refreshToken) {
        this.authToken = authToken;
        this.refreshToken = refreshToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
