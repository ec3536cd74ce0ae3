package obvatia.rest.apigateway.filters;

import obvatia.rest.apigateway.services.AuthenticationService;
import obvatia.rest.apigateway.services.UserService;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Runs first for every routed request: AuthenticationService.validateToken refuses it, or
 * SessionHeaderFilter adds X-Abs-Session and the route's filters (the path rewrite) and the
 * forwarding to the server follow.
 */
@Component
public class AuthenticationFilter implements GlobalFilter, Ordered {

    private final AuthenticationService authenticationService;
    private final SessionHeaderFilter sessionHeaderFilter;

    public AuthenticationFilter(AuthenticationService authenticationService, UserService usersService) {
        this.authenticationService = authenticationService;
        this.sessionHeaderFilter = new SessionHeaderFilter(usersService);
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        authenticationService.validateToken(exchange);
        return sessionHeaderFilter.filter(exchange, chain);
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
