/*
 * Combines a default and a custom X509 trust manager so that a chain passes when either accepts
 * it. The managers are tried in the constructor's argument order, default first, and the accepted
 * issuers of both are offered together.
 */
package obvatia.rest.apigateway.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a certificate chain that any of its trust managers trusts. A manager that failed to load
 * (null) is left out.
 */
public class CompositeX509TrustManager implements X509TrustManager {

    private final List<X509TrustManager> trustManagers;

    public CompositeX509TrustManager(X509TrustManager defaultTrustManager, X509TrustManager customTrustManager) {
        // Nulls are dropped once here so the loops need no checks; with both null the list is
        // empty, every check throws and no issuers are offered.
        this.trustManagers = Stream.of(defaultTrustManager, customTrustManager).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkAnyTrusts(trustManager -> trustManager.checkClientTrusted(chain, authType));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkAnyTrusts(trustManager -> trustManager.checkServerTrusted(chain, authType));
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Issuers of all managers in order with duplicates kept, e.g. 3 from the default and 1
        // from the custom manager give an array of 4.
        return trustManagers.stream().flatMap(trustManager -> Stream.of(trustManager.getAcceptedIssuers())).toArray(X509Certificate[]::new);
    }

    /**
     * Only a CertificateException moves on to the next manager; any other exception leaves at
     * once.
     */
    private void checkAnyTrusts(TrustCheck check) throws CertificateException {
        for (X509TrustManager trustManager : trustManagers) {
            try {
                check.run(trustManager);
                // The first manager that returns without throwing ends the check, so later
                // managers are not asked.
                return;
            } catch (CertificateException e) {
                // the next manager may trust it
            }
        }
        // Reached when every manager threw or the list is empty; the managers' own exception
        // messages are not carried into this one.
        throw new CertificateException("None of the trust managers trusts this certificate chain");
    }

    private interface TrustCheck {
        void run(X509TrustManager trustManager) throws CertificateException;
    }
}
