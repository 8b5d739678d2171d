/*
 * Opens the operating system's certificate store through the provider the factory picks, with no
 * password. Each entry that holds a private key becomes a CertificateInfo; entries holding only a
 * certificate are skipped. The opened store is kept, so getKeystore returns it after
 * getCertificates has run, and null before the first call.
 */
package co.com.garribex;

import co.com.garribex.keystore.KeyStoreProviderFactory;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Carga los certificados con clave privada del almacén de certificados del sistema operativo.
 */
public class LoadCertificates {

    private KeyStore keystore;

    /**
     * @method Abre el almacén del sistema y devuelve sus certificados con clave privada
     */
    public List<CertificateInfo> getCertificates() throws KeyStoreException {
        // Each call opens the store again and replaces the one kept from the last call.
        keystore = KeyStoreProviderFactory.createKeyStoreProvider().getKeystore(null);
        List<CertificateInfo> certificates = new ArrayList<CertificateInfo>();
        try {
            for (String alias : Collections.list(keystore.aliases())) {
                if (keystore.isKeyEntry(alias)) {
                    // The key is read with a null password. A certificate or key of another type
                    // fails its cast, and the generic catch below wraps that failure.
                    certificates.add(new CertificateInfo(alias, (X509Certificate) keystore.getCertificate(alias),
                            (PrivateKey) keystore.getKey(alias, null), keystore.getCertificateChain(alias)));
                }
            }
        } catch (KeyStoreException ex) {
            // Store errors pass through as they are, so they are not wrapped a second time.
            throw ex;
        } catch (Exception ex) {
            // Any other failure, such as an unreadable key, aborts the whole list; no partial list
            // is returned.
            throw new KeyStoreException("No se pudo leer la clave privada de un certificado.", ex);
        }
        return certificates;
    }

    public KeyStore getKeystore() {
        return keystore;
    }
}
