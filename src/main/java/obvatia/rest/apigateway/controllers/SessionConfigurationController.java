/*
 * Binds a workstation to the caller's gateway session. The workstation code is checked against the
 * backend server, using the caller's own Authorization header. The returned workstation details
 * are then stored in the SessionManager singleton, keyed by the user ID found from the token's
 * username.
 */
package obvatia.rest.apigateway.controllers;

import obvatia.rest.apigateway.entities.GatewaySessionWorkstationDTO;
import obvatia.rest.apigateway.entities.ResponseDTO;
import obvatia.rest.apigateway.entities.SystemUserDTO;
import obvatia.rest.apigateway.entities.WorkstationRequest;
import obvatia.rest.apigateway.services.UserService;
import obvatia.rest.apigateway.services.cache.SessionManager;
import obvatia.rest.apigateway.utils.ErrorCodes;
import obvatia.rest.apigateway.utils.GatewayJwtTokenUtil;

import java.net.URI;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping("/sessionConfiguration")
public class SessionConfigurationController {

    @Value("${abs.server.uri}")
    private String uri;
    private final GatewayJwtTokenUtil jwtTokenUtil;
    private final UserService usersService;
    private final RestTemplate restTemplate;

    public SessionConfigurationController(GatewayJwtTokenUtil jwtTokenUtil, UserService usersService, RestTemplate restTemplate) {
        this.jwtTokenUtil = jwtTokenUtil;
        this.usersService = usersService;
        this.restTemplate = restTemplate;
    }

    @PostMapping
    public ResponseEntity<ResponseDTO> setSessionWorkstation(@RequestHeader("Authorization") String authorizationHeader, @RequestBody WorkstationRequest workstationRequest) {
        HttpHeaders headers = new HttpHeaders();
        // The bare token is needed only locally to read the username; the full header is forwarded
        // as it is.
        String bearerToken = authorizationHeader.replace("Bearer ", "");
        headers.add("Authorization", authorizationHeader);

        HttpEntity<String> entity = new HttpEntity<>("body", headers);

        // Checked before any outgoing call, so a missing code gives 400 instead of a backend
        // error.
        if (workstationRequest.getWorkstationCode() == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Missing workstationCode!");
        }

        // For workstation code WS1, this becomes the server URI followed by
        // /gateway/workstation?workstationCode=WS1.
        URI getUri = UriComponentsBuilder.fromUriString(uri + "/gateway/workstation").queryParam("workstationCode", workstationRequest.getWorkstationCode()).build().toUri();
        ResponseEntity<GatewaySessionWorkstationDTO> response = null;
        try {
            response = restTemplate.exchange(getUri, HttpMethod.GET, entity, GatewaySessionWorkstationDTO.class);
        } catch (Exception e) {
            // Any failure of the call, not only a rejected token, is reported to the caller as
            // 401.
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Invalid or missing token!", e);
        }

        GatewaySessionWorkstationDTO workstationDTO = response.getBody();
        // A reply without a body is treated as an unknown workstation and answered with 404.
        if (workstationDTO == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Invalid workstation code!");
        }
        // The session entry is keyed by the user's ID, which is resolved from the username inside
        // the bearer token.
        SystemUserDTO systemUserDTO = usersService.getSystemUserByUsername(jwtTokenUtil.getUsernameFromToken(bearerToken));
        SessionManager.getInstance().updateSessionWorkstation(systemUserDTO.getId(), workstationDTO);

        return new ResponseEntity<>(new ResponseDTO(ErrorCodes.CODE_OK), HttpStatus.OK);
    }
}
