/*
 * Gatekeeper for gateway requests: validateToken reads the Bearer token, confirms its user,
 * requires a session workstation for that user, then checks that the workstation's plant is
 * licensed for the module behind the request path and that the user may perform the HTTP method on
 * the matching resource. Each failure is thrown as a ResponseStatusException: 401 for missing or
 * bad credentials, 403 for session, module or access failures. Both path checks first cut the path
 * to its first segment through calculatePath, then map it through separate switch tables.
 * hasModuleForPlant reads license data from the module cache.
 */
package obvatia.rest.apigateway.services;

import obvatia.rest.apigateway.entities.RestModules;
import obvatia.rest.apigateway.entities.SystemUserDTO;
import obvatia.rest.apigateway.entities.UserAccess;
import obvatia.rest.apigateway.services.cache.ModuleCacheService;
import obvatia.rest.apigateway.services.cache.SessionManager;
import obvatia.rest.apigateway.utils.GatewayJwtTokenUtil;

import io.jsonwebtoken.ExpiredJwtException;

import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

@Service
public class AuthenticationService {
    
    private final ModuleCacheService moduleCacheService;
    private final GatewayJwtTokenUtil jwtTokenUtil;
    private final UserService usersService;
    
    public AuthenticationService(ModuleCacheService moduleCacheService, GatewayJwtTokenUtil jwtTokenUtil, UserService usersService) {
	this.moduleCacheService = moduleCacheService;
	this.jwtTokenUtil = jwtTokenUtil;
	this.usersService = usersService;
    }

    /**
     * Returns normally only when every check passes; callers treat a thrown
     * ResponseStatusException as the rejection. Only the first Authorization header value is read.
     */
    public void validateToken(ServerWebExchange exchange) {
	if (!exchange.getRequest().getHeaders().containsKey(HttpHeaders.AUTHORIZATION)) {
	    throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Missing authorization information");
	}
	String authHeader = exchange.getRequest().getHeaders().get(HttpHeaders.AUTHORIZATION).get(0);
	// Every "/gateway" occurrence is removed, so "/gateway/customers/custom" becomes
	// "/customers/custom" before the segment lookups.
	String path = exchange.getRequest().getURI().getPath().replace("/gateway", "");
	HttpMethod method = exchange.getRequest().getMethod();

	String[] parts = authHeader.split(" ");

	// Requires exactly "Bearer <token>" with one space and a case-sensitive scheme; "bearer x" or
	// "Bearer a b" end in the 401 for incorrect structure.
	if (parts.length == 2 && "Bearer".equals(parts[0])) {
	    String token = parts[1];

	    try {
		String usernameFromToken = jwtTokenUtil.getUsernameFromToken(token);
		if (usersService.validateOnlyUserName(usernameFromToken)) {
		    SystemUserDTO systemUserDTO = usersService.getSystemUserByToken(token);
		    
		    // A user with a valid token but no workstation recorded in the session singleton gets
		    // 403; the lookup below depends on this workstation for the plant code.
		    if(SessionManager.getInstance().getSessionWorkstation(systemUserDTO.getId()) == null) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Session configuration is missing!");
		    }
		    
		    // Module licensing is checked before user rights, so an unlicensed module reports
		    // "module is missing" even when the user would also lack access.
		    if (!hasModule(path, SessionManager.getInstance().getSessionWorkstation(systemUserDTO.getId()).getPlant().getCode())) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Unauthorized, module is missing");						
		    } else if (!hasAccess(usernameFromToken, path, method)) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Unauthorized, user has no access");						
		    }
		} else {
		    throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Invalid user");
		}

	    } catch (ExpiredJwtException e) {
		    throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "JWT Token has expired");		
	    } catch (ResponseStatusException e) {
		throw e;
	    } catch (Exception e) {
		throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Invalid token");
	    }
	} else {
	    throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Incorrect authorization structure");
	}
    }

    /**
     * Maps the first path segment to a resource name and the HTTP method to a UserAccess, then
     * leaves the decision to UserService. Most names equal the segment without its slash, but
     * "/costCenters" maps to "costcenters" and "/userGroups" shares "systemUsers". A segment not
     * listed leaves resourceName empty when it is passed on.
     */
    private boolean hasAccess(String usernameFromToken, String path, HttpMethod method) {
	String resourceName = "";
	path = calculatePath(path);

	switch (path) {
	case "/customers":
	    resourceName = "customers";
	    break;
	case "/deliveryPoints":
	    resourceName = "deliveryPoints";
	    break;
	case "/routeControls":
	    resourceName = "routeControls";
	    break;
	case "/wearers":
	    resourceName = "wearers";
	    break;
	case "/departments":
	    resourceName = "departments";
	    break;
	case "/distributionPoints":
	    resourceName = "distributionPoints";
	    break;
	case "/costCenters":
	    resourceName = "costcenters";
	    break;
	case "/lockers":
	    resourceName = "lockers";
	    break;
	case "/garments":
	    resourceName = "garments";
	    break;
	case "/automatedRouteDocuments":
	    resourceName = "automatedRouteDocuments";
	    break;
	case "/purchaseOrders":
	    resourceName = "purchaseOrders";
	    break;
	case "/salesNotes":
	    resourceName = "salesNotes";
	    break;
	case "/systemUsers":
	    resourceName = "systemUsers";
	    break;
	case "/creditCardPortals":
	    resourceName = "creditCardPortals";
	    break;
	case "/fullPaymentsOnDelivery":
	    resourceName = "fullPaymentsOnDelivery";
	    break;
	case "/userGroups":
	    resourceName = "systemUsers";	    
	    break;
	case "/employees":
	    resourceName = "employees";	    
	    break;
	case "/districts":
	    resourceName = "districts";	    
	    break;
	case "/plants":
	    resourceName = "plants";	    
	    break;
	case "/products":
	    resourceName = "products";	    
	    break;
	case "/turnoverGroups":
	    resourceName = "turnoverGroups";	    
	    break;
	case "/sizes":
	    resourceName = "sizes";	    
	    break;
	case "/finishingMethods":
	    resourceName = "finishingMethods";	    
	    break;
	case "/contacts":
	    resourceName = "contacts";
	    break;
	case "/surveys":
	    resourceName = "surveys";
	    break;
	case "/nonBusinessDays":
	    resourceName = "nonBusinessDays";
	    break;
	case "/productListsPerCustomer":
	    resourceName = "productListsPerCustomer";
	    break;
	case "/generalPriceLists":
	    resourceName = "generalPriceLists";
	    break;
	case "/inwatec":
	    resourceName = "inwatec";
	    break;
	case "/priceListsPerCustomer":
	    resourceName = "priceListsPerCustomer";
	    break;
	case "/scans":
	    resourceName = "scans";
	    break;
	case "/customerSpecialCharges":
	    resourceName = "customerSpecialCharges";
	    break;
	case "/stockrooms":
	    resourceName = "stockrooms";
	    break;
	case "/priceApproval":
	    resourceName = "priceApproval";
	    break;
	case "/startMyDay":
	    resourceName = "startMyDay";
	    break;
	case "/flexFieldTemplates":
	    resourceName = "flexFieldTemplates";
	    break;
	case "/flexFieldData":
	    resourceName = "flexFieldData";
	    break;
	case "/printReport":
	    resourceName = "printReport";
	    break;
	case "/routeStops":
	    resourceName = "routeStops";
	    break;

	}

	// Null for methods other than GET, DELETE, POST, PATCH and PUT.
	UserAccess accessType = calculateAccess(method);

	return usersService.hasAccessToResource(usernameFromToken, resourceName, accessType);
    }

    /**
     * Trims to the first segment by searching for a slash from index 1: "/customers/custom" finds
     * one at 10 and yields "/customers"; "/customers" finds none and is returned as is.
     */
    private String calculatePath(String path) {
	// custom method - e.g. /customers/custom
	int pos = path.indexOf("/", 1);
	// pos can only be -1 or at least 1 here, since the search starts at index 1.
	if (pos > 0) {
	    return path.substring(0, pos);
	}
	return path;
    }

    /**
     * POST counts as create and both PATCH and PUT as update; HEAD, OPTIONS and any other method
     * return null.
     */
    private UserAccess calculateAccess(HttpMethod method) {
	if(method == HttpMethod.GET) {
	    return UserAccess.GET;
	} else if(method == HttpMethod.DELETE) {
	    return UserAccess.DELETE;
	} else if(method == HttpMethod.POST) {
	    return UserAccess.CREATE;
	} else if(method == HttpMethod.PATCH || method == HttpMethod.PUT) {
	    return UserAccess.UPDATE;
	}
	return null;
    }

    /**
     * Groups path segments into licensed RestModules names, several segments sharing one module;
     * for example "/routeStops" and "/routeControls" both need REST_ROUTE. Unlisted segments look
     * up an empty module name.
     */
    private boolean hasModule(String path, String plantCode) {
	String moduleName = "";
	path = calculatePath(path);

	switch (path) {
	case "/customers":
	case "/deliveryPoints":
	case "/departments":
	case "/distributionPoints":
	case "/costCenters":	
	    moduleName = RestModules.REST_CUSTOMER.name(); 
	    break;
	case "/routeControls":
	case "/routeStops":	
	    moduleName = RestModules.REST_ROUTE.name();
	    break;
	case "/wearers":
	case "/lockers":	
	    moduleName = RestModules.REST_WEARER.name();
	    break;
	case "/garments":
	    moduleName = RestModules.REST_GARMENTFLAG.name();
	    break;
	case "/priceApproval":	    
	case "/startMyDay":
	    moduleName = RestModules.UNFCUSTOM.name();
	    break;
	case "/purchaseOrders":
	    moduleName = RestModules.REST_PURCHASEORDER.name();
	    break;
	case "/salesNotes":
	    moduleName = RestModules.REST_SALESNOTE.name();
	    break;
	case "/creditCardPortals":
	    moduleName = RestModules.REST_CREDITCARDPORTAL.name();
	    break;
	case "/fullPaymentsOnDelivery":
	    moduleName = RestModules.REST_FULLPAYMENTONDELIVERY.name();
	    break;
	case "/systemUsers":
	case "/userGroups":
	case "/employees":
	case "/districts":
	case "/plants":	
	    moduleName = RestModules.REST_SYSTEMUSER.name();
	    break;
	case "/products":
	case "/turnoverGroups":
	case "/sizes":
	case "/finishingMethods":
	    moduleName = RestModules.REST_ABSSOLUTESTRUCTURES.name();
	    break;
	case "/contacts":	
	    moduleName = RestModules.REST_CONTACT.name();
	    break;
	case "/surveys":
	    moduleName = RestModules.REST_SURVEY.name();
	    break;
	case "/nonBusinessDays":
	    moduleName = RestModules.REST_NONBUSINESSDAY.name();
	    break;
	case "/productListsPerCustomer":
	    moduleName = RestModules.REST_PLPC.name();
	    break;
	case "/generalPriceLists":
	case "/priceListsPerCustomer":
	    moduleName = RestModules.REST_PRICELISTS.name();
	    break;
	case "/customerSpecialCharges":
	    moduleName = RestModules.REST_CUSTOMERSPECIALCHARGE.name();
	    break;	
	case "/inwatec":
	    moduleName = RestModules.INWATECCLEANPACKING.name();
	    break;
	// These two segments skip the license lookup and are allowed for any plant.
	case "/scans":	
	case "/stockrooms":
	    return true;
	case "/flexFieldTemplates":
	case "/flexFieldData":	    
	    moduleName = RestModules.REST_FLEXFIELDS.name();
	    break;
	case "/printReport":
	    moduleName = RestModules.REST_PRINTREPORT.name();
	    break;
	case "/automatedRouteDocuments":
	    moduleName = RestModules.REST_ROUTECONTROLDOCUMENTS.name();
	    break;
	}

	return hasModuleForPlant(moduleName, plantCode);
    }

    /**
     * Walks plant code, then module name, in the cached license map. A module counts as licensed
     * when any non-null value is stored for it, whatever that value is; a missing map at either
     * level yields false.
     */
    private boolean hasModuleForPlant(String moduleName, String plantCode) {
	Map<String, Map<String, String>> licenseModuleValuesPerPlant = moduleCacheService.getAllModules().getLicenseModuleValuesPerPlant();
	if(licenseModuleValuesPerPlant != null) {
	    Map<String, String> modulesPerPlant = licenseModuleValuesPerPlant.get(plantCode);
	    if(modulesPerPlant != null) {
		String moduleValue = modulesPerPlant.get(moduleName);
		if(moduleValue != null) {
		    return true; 
		}
	    }
	}

	return false;
    }
}
