package obvatia.rest.apigateway.entities;

/**
 * A plain answer carrying a result code, such as ErrorCodes.CODE_OK.
 */
public class ResponseDTO {

    private final String code;

    public ResponseDTO(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
