/*
 * Holds the workstation that the server returns for a workstation code. SessionManager keeps it
 * per user id. Its id, business unit and plant department go into the X-Abs-Session header, and
 * its plant code selects that plant's licence modules.
 */
package obvatia.rest.apigateway.entities;

/**
 * The workstation that a user works at, with the ids that go into the X-Abs-Session header.
 */
public class GatewaySessionWorkstationDTO {

    /**
     * Sent as workstationID in the session header; the tests expect 10, the id the mock server
     * returns for WS01.
     */
    private Long id;
    private String code;
    private Long businessUnitID;
    private Long plantDepartmentID;
    private PlantDTO plant;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Long getBusinessUnitID() {
        return businessUnitID;
    }

    public void setBusinessUnitID(Long businessUnitID) {
        this.businessUnitID = businessUnitID;
    }

    public Long getPlantDepartmentID() {
        return plantDepartmentID;
    }

    public void setPlantDepartmentID(Long plantDepartmentID) {
        this.plantDepartmentID = plantDepartmentID;
    }

    public PlantDTO getPlant() {
        return plant;
    }

    public void setPlant(PlantDTO plant) {
        this.plant = plant;
    }
}
