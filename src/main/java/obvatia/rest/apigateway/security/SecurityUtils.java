/*
 * Static helpers that locate and check certificate files relative to the process working
 * directory. Certificates named by abs.trusted.ca live under "trustedCAs", and other certificates
 * live under "config".
 */
package obvatia.rest.apigateway.security;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;

public class SecurityUtils {
    private SecurityUtils() {}

    private static final String ABSSOLUTE_SERVER_CERT_LOCATION = "trustedCAs";
    private static final String CONFIG_FOLDER = "config";

    public static boolean isCertificateFormatValid(String trustedCA) {
        // The suffix check is case-sensitive, so "ca.CRT" is rejected.
        return trustedCA.endsWith(".cer") || trustedCA.endsWith(".crt");
    }

    public static String getCertificateLocation(String trustedCA) {
        // For example, with user.dir "/opt/gw" and trustedCA "ca.crt", the result on Unix is
        // "/opt/gw/trustedCAs/ca.crt".
        return System.getProperty("user.dir") + File.separator + ABSSOLUTE_SERVER_CERT_LOCATION + File.separator + trustedCA;
    }

    /**
     * Checks run in order: property present, then extension, then file existence. Each failure
     * logs and returns false. The file's contents are not parsed here.
     */
    public static boolean isCertificateValid(String trustedCA, String certLocation, Logger logger) {
        if (trustedCA == null || trustedCA.isEmpty()) {
            logger.warn("ABSSolute Server certificate will be checked against java trust store since abs.trusted.ca property is missing from application.properties file!");
            return false;
        } else {
            if (!isCertificateFormatValid(trustedCA)) {
                logger.error("Format of certificate file is not accepted. Please use .cer or .crt format!");
                return false;
            }
            if (!Files.exists(Paths.get(certLocation))) {
                logger.error("Unable to find a valid certificate file at the following location {}", certLocation);
                return false;
            }
        }
        return true;
    }

    public static String getApplicationCertificateLocation(String certificateName) {
        // Same layout as getCertificateLocation, but under the "config" folder.
        return System.getProperty("user.dir") + File.separator + CONFIG_FOLDER + File.separator + certificateName;
    }
}
