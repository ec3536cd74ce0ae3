package obvatia.rest.apigateway.entities;

import java.util.Map;

/**
 * The licence modules of each plant: plant code to module name to its value.
 */
public class GatewayRestModulesDTO {

    private Map<String, Map<String, String>> licenseModuleValuesPerPlant;

    public Map<String, Map<String, String>> getLicenseModuleValuesPerPlant() {
        return licenseModuleValuesPerPlant;
    }

    public void setLicenseModuleValuesPerPlant(Map<String, Map<String, String>> licenseModuleValuesPerPlant) {
        this.licenseModuleValuesPerPlant = licenseModuleValuesPerPlant;
    }
}
