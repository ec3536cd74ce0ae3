/*
 * Starts the gateway as a Spring Boot application and declares the routing table that forwards
 * each backend resource to the single server address read from abs.server.uri. Every resource gets
 * a pair of routes: one for its bare path and one for the pattern that RoutePath.getAllPathsRoute
 * returns for that path. Both routes are built by linkRoute, which also rewrites the request path
 * into the server's path, as computed by RoutePath.getServerRoute. Forwarded calls go out through
 * the HttpClient that SecurityService supplies, which this class exposes as a bean.
 */
package obvatia.rest.apigateway;

import obvatia.rest.apigateway.entities.RoutePath;
import obvatia.rest.apigateway.services.SecurityService;

import java.util.function.Function;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.cloud.gateway.route.builder.Buildable;
import org.springframework.cloud.gateway.route.builder.PredicateSpec;
import org.springframework.cloud.gateway.route.builder.RouteLocatorBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

import reactor.netty.http.client.HttpClient;

/**
 * Caching and scheduling are switched on for the whole application context; nothing in this class
 * uses either of them directly.
 */
@SpringBootApplication
@EnableCaching
@EnableScheduling
public class GatewayApplication {

    /**
     * Base address of the backend server. linkRoute sends every route here, so all resources share
     * one target, and changing this property retargets all of them at once.
     */
    @Value("${abs.server.uri}")
    private String uri;

    public static void main(String[] args) {
        // The application is built explicitly rather than through SpringApplication.run, so that
        // the startup banner can be turned off before it runs.
        SpringApplication app = new SpringApplication(GatewayApplication.class);
        app.setBannerMode(Banner.Mode.OFF);
        app.run(args);
    }

    @Bean
    public RouteLocator myRoutes(RouteLocatorBuilder builder) {
        // Each resource is registered as a pair: the exact path first, then the wider pattern.
        // Every route needs its own distinct ID string. The bare path matches only itself, so any
        // request under it relies on the second route of the pair. To expose a new backend
        // resource, add both lines: linkRoute on the path, and linkRoute on
        // RoutePath.getAllPathsRoute of that same path. Keep both IDs unique.
        return builder.routes()
                .route("customersPathRouteId", linkRoute("/customers"))
                .route("customersAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/customers")))
                .route("deliveryPointsPathRouteId", linkRoute("/deliveryPoints"))
                .route("deliveryPointsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/deliveryPoints")))
                .route("routecontrolsPathRouteId", linkRoute("/routeControls"))
                .route("routecontrolsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/routeControls")))
                .route("wearersPathRouteId", linkRoute("/wearers"))
                .route("wearersAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/wearers")))
                .route("departmentsPathRouteId", linkRoute("/departments"))
                .route("departmentsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/departments")))
                .route("distributionPointsPathRouteId", linkRoute("/distributionPoints"))
                .route("distributionPointsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/distributionPoints")))
                .route("costCentersPathRouteId", linkRoute("/costCenters"))
                .route("costCentersAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/costCenters")))
                .route("lockersPathRouteId", linkRoute("/lockers"))
                .route("lockersAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/lockers")))
                .route("garmentsPathRouteId", linkRoute("/garments"))
                .route("garmentsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/garments")))
                .route("automatedRouteDocumentsRouteId", linkRoute("/automatedRouteDocuments"))
                .route("automatedRouteDocumentsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/automatedRouteDocuments")))
                .route("purchaseOrdersPathRouteId", linkRoute("/purchaseOrders"))
                .route("purchaseOrdersAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/purchaseOrders")))
                .route("salesNotesPathRouteId", linkRoute("/salesNotes"))
                .route("salesNotesAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/salesNotes")))
                .route("creditCardPortalsPathRouteId", linkRoute("/creditCardPortals"))
                .route("creditCardPortalsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/creditCardPortals")))
                .route("fullPaymentsOnDeliveryPathRouteId", linkRoute("/fullPaymentsOnDelivery"))
                .route("fullPaymentsOnDeliveryAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/fullPaymentsOnDelivery")))
                .route("systemUserPathRouteId", linkRoute("/systemUsers"))
                .route("systemUserAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/systemUsers")))
                .route("userGroupPathRouteId", linkRoute("/userGroups"))
                .route("userGroupAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/userGroups")))
                .route("employeesPathRouteId",linkRoute("/employees"))
                .route("employeesAllPathsRouteId",linkRoute(RoutePath.getAllPathsRoute("/employees")))
                .route("districtsPathRouteId", linkRoute("/districts"))
                .route("districtsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/districts")))
                .route("plantsPathRouteId", linkRoute("/plants"))
                .route("plantsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/plants")))
                .route("productsPathRouteId", linkRoute("/products"))
                .route("productsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/products")))
                .route("turnoverGroupsPathRouteId", linkRoute("/turnoverGroups"))
                .route("turnoverGroupsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/turnoverGroups")))
                .route("sizesPathRouteId", linkRoute("/sizes"))
                .route("sizesAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/sizes")))
                .route("finishingMethodsPathRouteId", linkRoute("/finishingMethods"))
                .route("finishingMethodsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/finishingMethods")))
                .route("contactsPathRouteId", linkRoute("/contacts"))
                .route("contactsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/contacts")))
                .route("surveysPathRouteId", linkRoute("/surveys"))
                .route("surveysAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/surveys")))
                .route("nonBusinessDaysPathRouteId", linkRoute("/nonBusinessDays"))
                .route("nonBusinessDaysAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/nonBusinessDays")))
                .route("routeStopsPathRouteId", linkRoute("/routeStops"))
                .route("routeStopsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/routeStops")))
                .route("productListsPerCustomerPathRouteId", linkRoute("/productListsPerCustomer"))
                .route("productListsPerCustomerAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/productListsPerCustomer")))
                .route("generalPriceListsPathRouteId", linkRoute("/generalPriceLists"))
                .route("generalPriceListsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/generalPriceLists")))
                .route("priceListsPerCustomerPathRouteId", linkRoute("/priceListsPerCustomer"))
                .route("priceListsPerCustomerAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/priceListsPerCustomer")))
                .route("customerSpecialChargePathRouteId", linkRoute("/customerSpecialCharges"))
                .route("customerSpecialChargeAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/customerSpecialCharges")))
                .route("inwatecPathRouteId", linkRoute("/inwatec"))
                .route("inwatecAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/inwatec")))
                .route("scansPathRouteId", linkRoute("/scans"))
                .route("scansAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/scans")))
                .route("stockroomsPathRouteId", linkRoute("/stockrooms"))
                .route("stockroomsAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/stockrooms")))
                .route("priceApprovalPathRouteId", linkRoute("/priceApproval"))
                .route("priceApprovalAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/priceApproval")))
                .route("startMyDayPathRouteId", linkRoute("/startMyDay"))
                .route("startMyDayAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/startMyDay")))
                .route("flexFieldTemplatePathRouteId", linkRoute("/flexFieldTemplates"))
                .route("flexFieldTemplateAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/flexFieldTemplates")))
                .route("flexFieldDataPathRouteId", linkRoute("/flexFieldData"))
                .route("flexFieldDataAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/flexFieldData")))
                .route("printReportPathRouteId", linkRoute("/printReport"))
                .route("printReportAllPathsRouteId", linkRoute(RoutePath.getAllPathsRoute("/printReport")))
                .build();
    }

    /**
     * The client that forwards the routed calls, trusting the server's CA as RestTemplateWithSSL
     * does.
     */
    @Bean
    public HttpClient gatewayHttpClient(SecurityService securityService) {
        // The client that SecurityService builds is returned as it is. Its TLS and connection
        // settings are decided in SecurityService, not here.
        return securityService.getHttpClient();
    }

    private Function<PredicateSpec, Buildable<Route>> linkRoute(String originalRoute) {
        // originalRoute is used both as the path predicate and, after the replacement, as a
        // regular expression. Any regex metacharacters in a new path would therefore be
        // interpreted by the rewrite.
        return p -> p
                .path(originalRoute)
                .filters(f -> f.rewritePath(originalRoute.replace("**", "(?<segment>.*)"), RoutePath.getServerRoute(originalRoute).replace("**", "${segment}")))
                .uri(uri);
    }
}
