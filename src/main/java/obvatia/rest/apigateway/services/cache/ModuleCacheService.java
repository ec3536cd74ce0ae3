/*
 * Loads the gateway's module list from the remote server and caches it under the modules cache
 * name. The method has no arguments, so the cache holds a single entry: only the first call
 * through the Spring proxy sends a request, and later calls reuse that body.
 */
package obvatia.rest.apigateway.services.cache;

import obvatia.rest.apigateway.entities.GatewayRestModulesDTO;
import obvatia.rest.apigateway.utils.GatewayUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class ModuleCacheService {

	@Value("${abs.server.uri}")
	private String uri;

	private final RestTemplate restTemplate;

	public ModuleCacheService(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	@Cacheable(GatewayUtils.MODULES_CACHE_NAME)
	public GatewayRestModulesDTO getAllModules() {
		HttpEntity<String> entity = new HttpEntity<>("body");
		// exchange with a type reference reads the reply body straight into GatewayRestModulesDTO;
		// an error status makes RestTemplate throw, so no result is cached for that call.
		ResponseEntity<GatewayRestModulesDTO> restModules = restTemplate.exchange(
				uri + "/gateway/modules", HttpMethod.GET, entity,
				new ParameterizedTypeReference<GatewayRestModulesDTO>() {});

		return restModules.getBody();
	}
}
