/*
 * Collects shared constants: the X-Abs-Session header name and the cache names used by the cache
 * services' @Cacheable annotations, which need compile-time constants.
 */
package obvatia.rest.apigateway.utils;

public final class GatewayUtils {

	private GatewayUtils() {
		super();
	}

	public static final String X_ABS_SESSION = "X-Abs-Session";

	public static final String USERS_CACHE_NAME = "users";
	public static final String MODULES_CACHE_NAME = "modules";
	public static final String CONFIGURATION_CACHE_NAME = "configuration";

}
