/*
 * Fetches the module names from the server at abs.server.uri with a GET to /modules/gateway,
 * sending the X-Abs-Session header that GatewayUtils builds. The result is cached under "modules",
 * so later calls return the cached list instead of calling the server again.
 */
package obvatia.rest.apigateway.services;

import obvatia.rest.apigateway.utils.GatewayUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class ModuleService {

	@Value("${abs.server.uri}")
	private String uri;

	@Cacheable("modules")
	public List<String> getAllModules() {
		RestTemplate restTemplate = new RestTemplate();
		HttpHeaders headers = new HttpHeaders();
		headers.add("X-Abs-Session", GatewayUtils.getEncodedAbsSessionHeader());
		// The entity is how the session header reaches exchange, which takes request headers only
		// through an HttpEntity.
		HttpEntity<String> entity = new HttpEntity<>("body", headers);
		// The ParameterizedTypeReference keeps the List<String> element type, which a plain class
		// literal would lose to erasure.
		ResponseEntity<List<String>> response = restTemplate.exchange(uri + "/modules/gateway", HttpMethod.GET, entity,
				new ParameterizedTypeReference<List<String>>() {});
		return response.getBody();
	}
}
