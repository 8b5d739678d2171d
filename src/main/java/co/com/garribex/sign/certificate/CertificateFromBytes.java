/*
 * Loads a PKCS12 file from memory with one password, used both to open the file and to read its
 * key. The inherited fields are filled from the first alias that holds a private key. Each failure
 * becomes a CertificateInitException whose message suits the user: wrong password or bad file,
 * unreadable key, or no key entry.
 */
package co.com.garribex.sign.certificate;

import co.com.garribex.sign.exception.CertificateInitException;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * Certificado tomado de un archivo P12 (PKCS12): se usa su primera entrada con clave privada.
 */
public class CertificateFromBytes extends CertificateConfiguration {

    public CertificateFromBytes(byte[] p12, String password) throws CertificateInitException {
        // The password must not be null; toCharArray would then throw a NullPointerException
        // outside any catch.
        char[] pin = password.toCharArray();
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(p12), pin);
        } catch (Exception ex) {
            throw new CertificateInitException("La contraseña es incorrecta o el archivo no es un certificado P12 válido.", ex);
        }
        try {
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias)) {
                    certificate = (X509Certificate) keyStore.getCertificate(alias);
                    privateKey = (PrivateKey) keyStore.getKey(alias, pin);
                    chain = keyStore.getCertificateChain(alias);
                    // Stops at the first key entry in alias order, so any later key entries are
                    // ignored.
                    return;
                }
            }
        } catch (Exception ex) {
            throw new CertificateInitException("No se pudo leer la clave privada del certificado P12.", ex);
        }
        // Reached when the file has no aliases or only certificate entries.
        throw new CertificateInitException("El certificado P12 no contiene una clave privada.", null);
    }
}
