/*
 * Opens the current user's Windows-MY store. Failures in load are wrapped with a message for the
 * user. getInstance sits outside the try, so its KeyStoreException passes through unwrapped.
 */
package co.com.garribex.keystore;

import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Almacén personal de certificados de Windows (Windows-MY) del JDK.
 */
public class WindowsJDK6KeyStoreProvider implements KeyStoreProvider {

    @Override
    public KeyStore getKeystore(char[] password) throws KeyStoreException {
        KeyStore keyStore = KeyStore.getInstance("Windows-MY");
        try {
            // No stream is given because this store reads its entries from the system.
            keyStore.load(null, password);
        } catch (Exception ex) {
            throw new KeyStoreException("No se pudo abrir el almacén de certificados de Windows.", ex);
        }
        return keyStore;
    }
}
