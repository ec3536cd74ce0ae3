/*
 * Spring configuration that builds the RestTemplate bean used to call the server at
 * abs.server.uri. For an https URI whose abs.trusted.ca file passes SecurityUtils checks, it
 * creates a TLS context. That context trusts through a CompositeX509TrustManager combining the JVM
 * default trust manager with one loaded from the file by TrustManagerService. The context is wired
 * into an Apache HttpClient. In every other case it logs a warning and returns a default
 * RestTemplate.
 */
package obvatia.rest.apigateway.security;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateWithSSL {


    @Value("${abs.server.uri}")
    private String uri;

    /**
     * The #{null} default leaves trustedCA null when the property is absent, which
     * isCertificateValid treats as having no custom CA.
     */
    @Value("${abs.trusted.ca:#{null}}")
    private String trustedCA;

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private final TrustManagerService trustManagerService;

    public RestTemplateWithSSL(TrustManagerService trustManagerService) {
        this.trustManagerService = trustManagerService;
    }

    @Bean
    public RestTemplate restTemplate() {
        if (uri.toLowerCase().startsWith("https")) {
            if (SecurityUtils.isCertificateValid(trustedCA, SecurityUtils.getCertificateLocation(trustedCA), logger)) {
                SSLContext sslContext = null;
                try {
                    sslContext = SSLContext.getInstance("TLS");
                    // A null key manager array means no client certificate is presented; only the
                    // trust side is customised.
                    sslContext.init(null, getTrustManagers(), new SecureRandom());
                } catch (KeyManagementException | NoSuchAlgorithmException e) {
                    logger.error("Unable to initialize SSL context.", e);
                }

                SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sslContext);

                // Cookies use the standard cookie specification, and every connection goes through
                // the custom TLS socket factory.
                ClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(
                        HttpClients.custom()
                                .setDefaultRequestConfig(
                                        RequestConfig.custom()
                                                .setCookieSpec(CookieSpecs.STANDARD)
                                                .build()
                                )
                                .setSSLSocketFactory(csf)
                                .build()
                );
                return new RestTemplate(requestFactory);
            } else {
                // Reached for https when the certificate file is missing or unusable. The default
                // RestTemplate below then relies on the JVM's own trust store.
                logger.warn("Connection between API Gateway and ABSSolute server is secure!");
            }
        } else {
            logger.warn("Connection between API Gateway and ABSSolute server is not secure!");
        }

        return new RestTemplate();
    }


    /**
     * A single-element array whose composite takes the default manager first and the file-based
     * one second. Either may be null, since both loaders return null when loading fails.
     */
    private TrustManager[] getTrustManagers() {
        return new TrustManager[]{new CompositeX509TrustManager(trustManagerService.getDefaultTrustManager(),
                trustManagerService.getCustomTrustManager(SecurityUtils.getCertificateLocation(trustedCA)))};
    }

}
