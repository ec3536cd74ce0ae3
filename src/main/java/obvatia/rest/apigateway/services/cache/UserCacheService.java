/*
 * Retrieves every gateway user from the remote server's systemUsers endpoint and caches the list
 * under the users cache name. The no-argument method gives Spring one cache key, so the first call
 * through the proxy fills the cache and later calls return that same list without a request.
 */
package obvatia.rest.apigateway.services.cache;

import obvatia.rest.apigateway.entities.RestResourceUser;
import obvatia.rest.apigateway.utils.GatewayUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class UserCacheService {

	@Value("${abs.server.uri}")
	private String uri;

	private final RestTemplate restTemplate;

	public UserCacheService(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	@Cacheable(GatewayUtils.USERS_CACHE_NAME)
	public List<RestResourceUser> getAllUsers() {
		HttpEntity<String> entity = new HttpEntity<>("body");
		// The ParameterizedTypeReference keeps the element type RestResourceUser, which List.class
		// alone would lose to erasure, so the body is read into typed user objects rather than
		// generic maps.
		ResponseEntity<List<RestResourceUser>> restResourceUsers = restTemplate.exchange(
				uri + "/gateway/systemUsers/gatewayUsers", HttpMethod.GET, entity,
				new ParameterizedTypeReference<List<RestResourceUser>>() {});

		// getBody returns null when the reply carries no body.
		return restResourceUsers.getBody();
	}
}
