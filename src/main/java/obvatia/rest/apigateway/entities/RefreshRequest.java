/*
 * Holds the refresh token a client posts; CookieInterceptor.buildCookieHeader puts it into the
 * Cookie header of the server's refresh call.
 */
package obvatia.rest.apigateway.entities;

/**
 * Body of POST /authentication/refresh.
 */
public class RefreshRequest {

    private String refreshToken;

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
