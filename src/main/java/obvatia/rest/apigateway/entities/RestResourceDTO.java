package obvatia.rest.apigateway.entities;

/**
 * A REST resource on which a user holds rights, such as "customers".
 */
public class RestResourceDTO {

    private String resourceName;

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }
}
