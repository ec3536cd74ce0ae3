package obvatia.rest.apigateway.entities;

/**
 * The server's gateway configuration: the secret that signs its HS512 tokens.
 */
public class GatewayConfiguration {

    private String jwtSecret;

    public String getJwtSecret() {
        return jwtSecret;
    }

    public void setJwtSecret(String jwtSecret) {
        this.jwtSecret = jwtSecret;
    }
}
