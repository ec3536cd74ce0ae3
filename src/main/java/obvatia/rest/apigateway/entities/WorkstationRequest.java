/*
 * Holds the code posted to /sessionConfiguration; the tests expect 400 when it is absent and 404
 * for a code the server doesn't know.
 */
package obvatia.rest.apigateway.entities;

/**
 * Body of POST /sessionConfiguration.
 */
public class WorkstationRequest {

    private String workstationCode;

    public String getWorkstationCode() {
        return workstationCode;
    }

    public void setWorkstationCode(String workstationCode) {
        this.workstationCode = workstationCode;
    }
}
