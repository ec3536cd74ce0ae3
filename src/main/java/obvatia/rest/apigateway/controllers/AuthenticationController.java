/*
 * Issues and renews gateway tokens by relaying them to the backend server's authentication
 * endpoints. A login is first checked locally through UserService, then replayed to the server
 * with application GATEWAY. The auth token comes from the response body and the refresh token from
 * a cookie. A refresh resolves the user from the refresh token, sends a Cookie header to the
 * server, and returns both new tokens taken from cookies. Each call builds its own RestTemplate
 * copy with a fresh CookieInterceptor, so the cookies read after a call belong to that call alone.
 */
package obvatia.rest.apigateway.controllers;

import obvatia.rest.apigateway.entities.AuthenticationRequest;
import obvatia.rest.apigateway.entities.AuthenticationResponse;
import obvatia.rest.apigateway.entities.RefreshRequest;
import obvatia.rest.apigateway.entities.ServerAuthenticationRequestDTO;
import obvatia.rest.apigateway.entities.ServerAuthenticationResponseDTO;
import obvatia.rest.apigateway.entities.SystemUserDTO;
import obvatia.rest.apigateway.services.UserService;
import obvatia.rest.apigateway.utils.GatewayJwtTokenUtil;
import obvatia.rest.interceptors.CookieInterceptor;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/authentication")
public class AuthenticationController {

    @Value("${abs.server.uri}")
    private String uri;
    private final GatewayJwtTokenUtil jwtTokenUtil;
    private final UserService usersService;
    /**
     * Shared template that this class never modifies; it only supplies the settings copied into
     * the per-call templates.
     */
    private final RestTemplate restTemplate;

    public AuthenticationController(GatewayJwtTokenUtil jwtTokenUtil, UserService usersService, RestTemplate restTemplate) {
        this.jwtTokenUtil = jwtTokenUtil;
        this.usersService = usersService;
        this.restTemplate = restTemplate;
    }

    @PostMapping("/authenticate")
    public AuthenticationResponse authenticate(@RequestBody AuthenticationRequest authenticationRequest) {
        // Local check first: a user that UserService rejects never reaches the backend server.
        if (usersService.validateUser(authenticationRequest)) {

            // Created per request and held locally. After the POST, its getCookies map is where
            // the refresh token is read from.
            CookieInterceptor cookieInterceptor = new CookieInterceptor();
            RestTemplate cookieRestTemplate = restTemplateWithCookies(cookieInterceptor);

            ServerAuthenticationRequestDTO request = new ServerAuthenticationRequestDTO();
            request.setUsername(authenticationRequest.getUsername());
            request.setPassword(authenticationRequest.getPassword());
            request.setApplication("GATEWAY");

            HttpEntity<ServerAuthenticationRequestDTO> entity = new HttpEntity<>(request);

            try {
                ResponseEntity<ServerAuthenticationResponseDTO> response = cookieRestTemplate.postForEntity(uri + "/authentication/authenticate", entity, ServerAuthenticationResponseDTO.class);
                ServerAuthenticationResponseDTO serverAuthResponse = response.getBody();
                Map<String, String> cookies = cookieInterceptor.getCookies();

                // An empty body means no auth token was returned, so the caller gets 401 rather
                // than a response holding a null token.
                if (serverAuthResponse == null){
                    throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Token was not retrieved for this user!");
                }

                // The refresh token is taken from the cookie named refreshTokenValue. If the
                // server sets no such cookie, the response carries null for it instead of failing.
                return new AuthenticationResponse(serverAuthResponse.getAuthToken(), cookies.get("refreshTokenValue"));

            } catch (HttpClientErrorException.Unauthorized e) {
                // Only a 401 from the server is translated, and it gets the same message as a
                // local rejection. Any other exception from the call is not caught here.
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "The username or password provided is incorrect");
            }

        } else {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "The username or password provided is incorrect");
        }
    }

    @PostMapping("/refresh")
    public AuthenticationResponse refreshToken(@RequestBody RefreshRequest refreshRequest) {
        // A null user ID is taken to mean the refresh token is unreadable or expired. Every
        // failure this method detects returns 401 with this same message.
        Long userID = jwtTokenUtil.getUserIDFromToken(refreshRequest.getRefreshToken());
        if (userID == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "The refresh token provided is expired or invalid!");
        }
        // The user must still exist, because the username is needed to build the Cookie header for
        // the server.
        SystemUserDTO systemUser = usersService.getSystemUserByID(userID);
        if (systemUser == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "The refresh token provided is expired or invalid!");
        }
        CookieInterceptor cookieInterceptor = new CookieInterceptor();
        RestTemplate cookieRestTemplate = restTemplateWithCookies(cookieInterceptor);
        HttpHeaders headers = new HttpHeaders();
        // The refresh token reaches the server as a Cookie header built from the request and the
        // user's name, not in a request body.
        headers.add("Cookie", cookieInterceptor.buildCookieHeader(refreshRequest, systemUser.getUserName()));
        HttpEntity<String> entity = new HttpEntity<>(headers);

        ResponseEntity<Object> response;
        try {
            response = cookieRestTemplate.exchange(uri + "/authentication/refresh", HttpMethod.GET, entity, Object.class);
        } catch (HttpClientErrorException.Unauthorized e) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "The refresh token provided is expired or invalid!");
        }

        // A 204 No Content reply is treated the same as a rejected refresh.
        if (response.getStatusCode() == HttpStatus.NO_CONTENT) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "The refresh token provided is expired or invalid!");
        }

        Map<String, String> receivedCookies = cookieInterceptor.getCookies();

        // Unlike authenticate, both tokens here come from the cookies of the refresh response; a
        // missing cookie yields null for that token.
        return new AuthenticationResponse(receivedCookies.get("authTokenValue"), receivedCookies.get("refreshTokenValue"));
    }

    /**
     * Copies the shared template's converters, request factory, error handler and URI handler into
     * a new template, then adds only the given interceptor. Interceptors already on the shared
     * template are not carried over. Adding the interceptor to the shared bean instead would make
     * it collect cookies for every other caller of that bean.
     */
    private RestTemplate restTemplateWithCookies(CookieInterceptor cookieInterceptor) {
        RestTemplate template = new RestTemplate(restTemplate.getMessageConverters());
        template.setRequestFactory(restTemplate.getRequestFactory());
        template.setErrorHandler(restTemplate.getErrorHandler());
        template.setUriTemplateHandler(restTemplate.getUriTemplateHandler());
        template.getInterceptors().add(cookieInterceptor);
        return template;
    }
}
