package obvatia.rest.apigateway.services;

import obvatia.rest.apigateway.entities.GatewayConfiguration;
import obvatia.rest.apigateway.utils.GatewayUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class JwtConfigurationService {
	
	@Value("${abs.server.uri}")
	private String uri;
	
	/**
	 * Of an older version: the startup fetch is JwtConfigurationCacheService's, which fills the
	 * same cache entry, so a call here returns that entry instead of calling the old path.
	 */
	@Cacheable(GatewayUtils.CONFIGURATION_CACHE_NAME)
	public GatewayConfiguration getConfigurations() {
		RestTemplate restTemplate = new RestTemplate();
    	return restTemplate.getForObject(uri + "/gatewayConfiguration",
                GatewayConfiguration.class);
	}
}
