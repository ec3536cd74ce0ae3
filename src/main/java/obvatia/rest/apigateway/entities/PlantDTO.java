package obvatia.rest.apigateway.entities;

/**
 * The plant of a workstation; its code keys the licence modules.
 */
public class PlantDTO {

    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
