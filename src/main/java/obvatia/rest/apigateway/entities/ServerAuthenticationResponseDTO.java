package obvatia.rest.apigateway.entities;

/**
 * Body of the server's answer to a log in; the refresh token comes as a cookie.
 */
public class ServerAuthenticationResponseDTO {

    private String authToken;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
