/*
 * Stand-in for the maker's cloud storage library (solrafen.clouds), which no registry serves: only
 * the members this program calls.
 */
package solrafen.clouds.google.gs;

import com.google.api.client.util.PemReader;
import com.google.api.client.util.SecurityUtils;

import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Helpers to make {@link GsSession}s.
 */
public final class GsSessionFactory {

    private GsSessionFactory() {
    }

    /**
     * @param pPem an RSA private key in PEM form ("-----BEGIN PRIVATE KEY-----...", PKCS#8), as in
     *            a service account's key file.
     * @return the key.
     * @throws IOException when the text holds no such key.
     */
    public static PrivateKey privateKeyFromPkcs8(String pPem) throws IOException {
        if (pPem == null) {
            throw new IOException("No private key given");
        }
        PemReader.Section section = PemReader.readFirstSectionAndClose(new StringReader(pPem), "PRIVATE KEY");
        if (section == null) {
            throw new IOException("No PKCS#8 private key found");
        }
        try {
            return SecurityUtils.getRsaKeyFactory().generatePrivate(new PKCS8EncodedKeySpec(section.getBase64DecodedBytes()));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Invalid PKCS#8 private key: " + e.getMessage(), e);
        }
    }
}
