package obvatia.rest.apigateway.utils;

import obvatia.rest.apigateway.services.cache.JwtConfigurationCacheService;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

/**
 * Reads the HS512 tokens that the server issues, with the secret of its gateway configuration.
 */
@Component
public class GatewayJwtTokenUtil {

	private static final String USER_ID_CLAIM = "userId";

	private final JwtConfigurationCacheService jwtConfigurationCacheService;

	public GatewayJwtTokenUtil(JwtConfigurationCacheService jwtConfigurationCacheService) {
		this.jwtConfigurationCacheService = jwtConfigurationCacheService;
	}

	/**
	 * Throws ExpiredJwtException for an expired token, and another JwtException for one that
	 * can't be read.
	 */
	public String getUsernameFromToken(String token) {
		return getAllClaimsFromToken(token).getSubject();
	}

	/**
	 * Null when the token can't be read or has expired.
	 */
	public Long getUserIDFromToken(String token) {
		try {
			return getAllClaimsFromToken(token).get(USER_ID_CLAIM, Long.class);
		} catch (Exception e) {
			return null;
		}
	}

	private Claims getAllClaimsFromToken(String token) {
		byte[] secret = jwtConfigurationCacheService.getConfigurations().getJwtSecret().getBytes(StandardCharsets.UTF_8);
		return Jwts.parserBuilder().setSigningKey(Keys.hmacShaKeyFor(secret)).build().parseClaimsJws(token).getBody();
	}
}
