package obvatia.rest.apigateway.services;

import obvatia.rest.apigateway.entities.GatewayConfiguration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class JwtConfigurationService {
	
	@Value("${abs.server.uri}")
	private String uri;
	
	/**
	 * Spring calls this through its proxy at startup, so the cache is filled early. With no
	 * arguments there is a single cached entry, reused instead of calling the server again.
	 */
	@EventListener(ApplicationReadyEvent.class)
	@Cacheable("configuration")
	public GatewayConfiguration getConfigurations() {
		RestTemplate restTemplate = new RestTemplate();
    	return restTemplate.getForObject(uri + "/gatewayConfiguration",
                GatewayConfiguration.class);
	}
}
