/*
 * For each request through the gateway, the filter resolves the system user from the bearer token
 * via UserService. It then looks up that user's workstation in the SessionManager singleton. The
 * unit, language, workstation, user and plant department IDs are packed into a JSON object,
 * Base64-encoded and set as the X-Abs-Session header before the chain continues. If either lookup
 * yields null, the header is still set, but to an empty string.
 */
package obvatia.rest.apigateway.filters;

import obvatia.rest.apigateway.entities.GatewaySessionWorkstationDTO;
import obvatia.rest.apigateway.entities.SystemUserDTO;
import obvatia.rest.apigateway.services.UserService;
import obvatia.rest.apigateway.services.cache.SessionManager;
import obvatia.rest.apigateway.utils.GatewayUtils;

import java.util.Base64;

import org.json.simple.JSONObject;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.http.HttpHeaders;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class SessionHeaderFilter implements GlobalFilter{

    private final UserService usersService;

    public SessionHeaderFilter(UserService usersService) {
        this.usersService = usersService;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        HttpHeaders headers = exchange.getRequest().getHeaders();
        // Stays empty unless both the user and the workstation are found.
        String result = "";

        // replace removes every occurrence of "Bearer ", so a token sent without that prefix
        // passes through unchanged.
        String bearerToken = headers.getFirst("Authorization").replace("Bearer ", "");

        SystemUserDTO systemUserDTO = usersService.getSystemUserByToken(bearerToken);
        // The workstation is looked up by user id only when the user was found.
        GatewaySessionWorkstationDTO workstation = systemUserDTO != null
                ? SessionManager.getInstance().getSessionWorkstation(systemUserDTO.getId())
                : null;
        if (systemUserDTO != null && workstation != null) {

            JSONObject jObject  = new JSONObject();

            jObject.put("businessUnitID", workstation.getBusinessUnitID());
            jObject.put("languageID", systemUserDTO.getLanguageId());
            jObject.put("workstationID", workstation.getId());
            jObject.put("sysUserID", systemUserDTO.getId());
            jObject.put("plantDepartmentID", workstation.getPlantDepartmentID());

            // getBytes uses the platform default charset, and the standard Base64 encoder adds "="
            // padding.
            result = Base64.getEncoder().encodeToString(jObject.toString().getBytes());
        }

        var finalResult = result; // the lambda below needs an effectively final copy of result

        // set replaces any X-Abs-Session value already on the request, so the server gets only
        // this one.
        ServerWebExchange modifiedExchange = exchange.mutate().request(builder -> builder.headers(httpHeaders -> httpHeaders.set(GatewayUtils.X_ABS_SESSION, finalResult))).build();
        // Later filters and the proxied server see the mutated request, not the original one.
        return chain.filter(modifiedExchange);
    }    
}
