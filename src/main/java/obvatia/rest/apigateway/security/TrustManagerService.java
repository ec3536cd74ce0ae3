/*
 * Spring service that creates X509 trust managers. One is backed by the JVM default trust store,
 * and the other trusts a single certificate read from a file. Both methods log and return null on
 * failure instead of throwing, so callers must cope with null.
 */
package obvatia.rest.apigateway.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TrustManagerService {

    private Logger logger = LoggerFactory.getLogger(this.getClass());


    public X509TrustManager getDefaultTrustManager() {
        X509TrustManager x509TrustManager = null;
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the JVM's default trust store.
            trustManagerFactory.init((KeyStore) null);
            // Takes the first manager the factory returns and casts it to X509TrustManager.
            x509TrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            logger.error("Error loading default java Trust Manager!", e);
        }
        return x509TrustManager;
    }

    public X509TrustManager getCustomTrustManager(String certLocation) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null arguments creates an empty in-memory store, which must be
            // initialised before entries can be added.
            keyStore.load(null, null);
            // Stores the file as one certificate entry under a fixed alias. A file that is not an
            // X.509 certificate throws CertificateException, and the method then returns null.
            keyStore.setCertificateEntry("apigateway_certificate", CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(certLocation)));

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            logger.warn("Loaded CA certificate from file: {}", certLocation);
            // The resulting manager's only trust anchor is that one certificate.
            return (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        } catch (CertificateException | KeyStoreException | NoSuchAlgorithmException | IOException e) {
            logger.error("Error loading certificate!", e);
        }
        return null;
    }

}
