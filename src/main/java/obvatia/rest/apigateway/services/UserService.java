/*
 * Answers user lookups, credential checks and per-resource permission checks by scanning the
 * user-resource records that UserCacheService returns. Every method rescans that whole list. A
 * token is first turned into a user id by GatewayJwtTokenUtil, then goes through the same scan.
 */
package obvatia.rest.apigateway.services;

import obvatia.rest.apigateway.entities.AuthenticationRequest;
import obvatia.rest.apigateway.entities.RestResourceUser;
import obvatia.rest.apigateway.entities.SystemUserDTO;
import obvatia.rest.apigateway.entities.UserAccess;
import obvatia.rest.apigateway.services.cache.UserCacheService;
import obvatia.rest.apigateway.utils.ABSSHA512Encryption;
import obvatia.rest.apigateway.utils.GatewayJwtTokenUtil;

import java.util.List;
import java.util.function.Predicate;

import org.springframework.stereotype.Service;

@Service
public class UserService {

	/**
	 * Permission flags are ints; only the value 1 grants access, and any other value denies it.
	 */
	private static final int ALLOW = 1;

	private final UserCacheService userCacheService;
	private final GatewayJwtTokenUtil jwtTokenUtil;

	public UserService(UserCacheService userCacheService, GatewayJwtTokenUtil jwtTokenUtil) {
		this.userCacheService = userCacheService;
		this.jwtTokenUtil = jwtTokenUtil;
	}

	public List<RestResourceUser> getAllUsers() {
		return userCacheService.getAllUsers();
	}

	/**
	 * The user whose id the token carries; null when the token can't be read or no user matches.
	 */
	public SystemUserDTO getSystemUserByToken(String token) {
		return getSystemUserByID(jwtTokenUtil.getUserIDFromToken(token));
	}

	public SystemUserDTO getSystemUserByUsername(String userName) {
		return findSystemUser(user -> user.getUserName().equals(userName));
	}

	public SystemUserDTO getSystemUserByID(Long id) {
		return findSystemUser(user -> user.getId().equals(id));
	}

	private SystemUserDTO findSystemUser(Predicate<SystemUserDTO> matches) {
		// Takes the system user of the first record that matches, or null when no record does.
		return getAllUsers().stream().map(RestResourceUser::getRestSystemUser).filter(matches).findFirst().orElse(null);
	}

	public boolean validateUser(AuthenticationRequest userInfo) {
		// The submitted password is hashed with ABSSHA512Encryption and compared with the stored
		// value, so stored passwords must already be in that hashed form.
		return getAllUsers().stream().map(RestResourceUser::getRestSystemUser).anyMatch(
				user -> userInfo.getUsername().equals(user.getUserName())
						&& ABSSHA512Encryption.encrypt(userInfo.getPassword()).equals(user.getPassword()));
	}

	public boolean validateOnlyUserName(String userName) {
		return getAllUsers().stream().map(RestResourceUser::getRestSystemUser)
				.anyMatch(user -> userName.equals(user.getUserName()));
	}

	/**
	 * Both names and the flag must match on one single record; a record with allowRetrieve 1 and
	 * allowDelete 0 grants GET but not DELETE.
	 */
	public boolean hasAccessToResource(String userName, String resourceName, UserAccess accessType) {
		return getAllUsers().stream().anyMatch(
				user -> userName.equals(user.getRestSystemUser().getUserName()) && resourceName.equals(user.getRestResource().getResourceName())
						&& userHasAccess(user, accessType));
	}

	private boolean userHasAccess(RestResourceUser user, UserAccess accessType) {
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
		// Reached for any UserAccess value with no case above, which is denied.
		return false;
	}
}
