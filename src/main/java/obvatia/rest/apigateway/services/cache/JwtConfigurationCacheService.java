/*
 * Fetches the gateway configuration from the server named by abs.server.uri and keeps it in the
 * configuration cache. The method also listens for the application-ready event, so the fetch can
 * happen at startup, and later calls through the Spring proxy get the cached object.
 */
package obvatia.rest.apigateway.services.cache;

import obvatia.rest.apigateway.entities.GatewayConfiguration;
import obvatia.rest.apigateway.utils.GatewayUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class JwtConfigurationCacheService {

	@Value("${abs.server.uri}")
	private String uri;

	private final RestTemplate restTemplate;

	public JwtConfigurationCacheService(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	@EventListener(value = ApplicationReadyEvent.class)
	@Cacheable(GatewayUtils.CONFIGURATION_CACHE_NAME)
	public GatewayConfiguration getConfigurations() {
		// The method takes no arguments, so Spring uses one cache key and one entry serves every
		// call; a 4xx or 5xx reply makes RestTemplate throw, and a thrown call caches nothing.
		return this.restTemplate.getForObject(uri + "/gateway/configuration", GatewayConfiguration.class);
	}
}
