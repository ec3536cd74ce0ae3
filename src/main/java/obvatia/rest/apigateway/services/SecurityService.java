/*
 * Builds the Reactor Netty client used for calls to the configured server URI, with DEBUG wire
 * logging in textual form. For an https URI with a valid configured CA certificate, the client
 * trusts both the default trust manager and one built from that certificate. Otherwise a client
 * without this custom trust is returned and a warning is logged.
 */
package obvatia.rest.apigateway.services;

import obvatia.rest.apigateway.security.CompositeX509TrustManager;
import obvatia.rest.apigateway.security.SecurityUtils;
import obvatia.rest.apigateway.security.TrustManagerService;

import io.netty.handler.logging.LogLevel;
import io.netty.handler.ssl.SslContextBuilder;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import reactor.netty.http.client.HttpClient;
import reactor.netty.transport.logging.AdvancedByteBufFormat;

@Service
public class SecurityService {
	
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Value("${abs.server.uri}")
    private String uri;
    /**
     * Defaults to null when the property is absent.
     */
    @Value("${abs.trusted.ca:#{null}}")
    private String trustedCA;
    
    private final TrustManagerService trustManagerService;
    
    public SecurityService(TrustManagerService trustManagerService) {
	this.trustManagerService = trustManagerService;
    }
    
    public HttpClient getHttpClient() {
	if(uri.toLowerCase().startsWith("https")) {
	    String certificateLocation = SecurityUtils.getCertificateLocation(trustedCA);

	    if(SecurityUtils.isCertificateValid(trustedCA, certificateLocation, logger)) {
		return HttpClient.create().wiretap("reactor.netty.http.client.HttpClient",
			LogLevel.DEBUG, AdvancedByteBufFormat.TEXTUAL)
			.secure(ssl -> {
			    // If building the context fails, only an error is logged and the ssl spec is left
			    // without this custom context.
			    try {
				ssl.sslContext(SslContextBuilder.forClient()
					.trustManager(new CompositeX509TrustManager(trustManagerService.getDefaultTrustManager(), trustManagerService.getCustomTrustManager(certificateLocation)))
					.build());
			    } catch (SSLException e) {
				logger.error("SSL context for ABSSolute server communication could not be set!");
			    }					
			});
	    } else {
		logger.warn("No specific CA loaded from trustedCAs folder. ABSSolute Server certificate will be checked against java trust store!");
	    }
	} else {
	    logger.warn("Connection between API Gateway and ABSSolute server is not secure!");
	}

	// Reached for http URIs, and for https when the certificate check fails; no custom trust
	// manager is configured on this client.
	return HttpClient.create().wiretap("reactor.netty.http.client.HttpClient",
		LogLevel.DEBUG, AdvancedByteBufFormat.TEXTUAL);
    }
}
