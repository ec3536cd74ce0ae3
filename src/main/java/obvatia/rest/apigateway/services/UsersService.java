package obvatia.rest.apigateway.services;

import obvatia.rest.apigateway.entities.AuthenticationRequest;
import obvatia.rest.apigateway.entities.RestResourceUser;
import obvatia.rest.apigateway.entities.UserAccess;
import obvatia.rest.apigateway.utils.ABSSHA512Encryption;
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
public class UsersService {

	@Value("${abs.server.uri}")
	private String uri;

	private static final int ALLOW = 1;

	/**
	 * Every check below reads this cached list, so user or permission changes on the server are
	 * not seen until the cache is cleared.
	 */
	@Cacheable("users")
	public List<RestResourceUser> getAllUsers() {
		RestTemplate restTemplate = new RestTemplate();
		HttpHeaders headers = new HttpHeaders();
		headers.add("X-Abs-Session", GatewayUtils.getEncodedAbsSessionHeader());
		HttpEntity<String> entity = new HttpEntity<>("body", headers);
		ResponseEntity<List<RestResourceUser>> response = restTemplate.exchange(uri + "/gatewayUsers", HttpMethod.GET,
				entity, new ParameterizedTypeReference<List<RestResourceUser>>() {
				});
		return response.getBody();
	}

	public boolean validateUser(AuthenticationRequest userInfo) {
		// The supplied password is hashed and compared with the stored value; name and hash must
		// match on the same user. A null username throws once the list is non-empty.
		return getAllUsers().stream().map(RestResourceUser::getRestSystemUser).anyMatch(
				user -> userInfo.getUsername().equals(user.getUserName())
						&& ABSSHA512Encryption.encrypt(userInfo.getPassword()).equals(user.getPassword()));
	}

	public boolean validateOnlyUserName(String userName) {
		return getAllUsers().stream().map(RestResourceUser::getRestSystemUser)
				.anyMatch(user -> userName.equals(user.getUserName()));
	}

	public boolean hasAccessToResource(String userName, String resourceName, UserAccess accessType) {
		// Name, resource and permission must all hold on one entry; a right on another resource
		// does not count.
		return getAllUsers().stream().anyMatch(
				user -> userName.equals(user.getRestSystemUser().getUserName()) && resourceName.equals(user.getRestResource().getResourceName())
						&& userHasAccess(user, accessType));
	}

	private boolean userHasAccess(RestResourceUser user, UserAccess accessType) {
		// A null access type throws here. Only the value 1 grants a right; any other flag value
		// denies.
		switch (accessType) {
		case GET:
			return user.getAllowRetrieve() == ALLOW;
		case CREATE:
			return user.getAllowCreate() == ALLOW;
		case UPDATE:
			return user.getAllowUpdate() == ALLOW;
		case DELETE:
			return user.getAllowDelete() == ALLOW;
		}
		// Reached only by access types without a case, which are denied.
		return false;
	}
}
