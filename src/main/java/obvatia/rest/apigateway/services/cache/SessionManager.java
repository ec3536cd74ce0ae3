package obvatia.rest.apigateway.services.cache;

import obvatia.rest.apigateway.entities.GatewaySessionWorkstationDTO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, in memory, the session workstation that each user set through /sessionConfiguration,
 * by user id.
 */
public final class SessionManager {

	private static final SessionManager INSTANCE = new SessionManager();

	private final Map<Long, GatewaySessionWorkstationDTO> sessionWorkstations = new ConcurrentHashMap<>();

	private SessionManager() {
		super();
	}

	public static SessionManager getInstance() {
		return INSTANCE;
	}

	public void updateSessionWorkstation(Long userID, GatewaySessionWorkstationDTO workstation) {
		sessionWorkstations.put(userID, workstation);
	}

	/**
	 * Null when the user has set no workstation.
	 */
	public GatewaySessionWorkstationDTO getSessionWorkstation(Long userID) {
		return sessionWorkstations.get(userID);
	}
}
