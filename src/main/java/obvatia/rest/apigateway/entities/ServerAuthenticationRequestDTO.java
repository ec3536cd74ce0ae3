/*
 * Carries the three fields posted to the server's log in: user name, password and application. The
 * server answers with ServerAuthenticationResponseDTO and sends the refresh token as a cookie.
 */
package obvatia.rest.apigateway.entities;

/**
 * Body of the server's POST /authentication/authenticate.
 */
public class ServerAuthenticationRequestDTO {

    private String username;
    private String password;
    private String application;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }
}
