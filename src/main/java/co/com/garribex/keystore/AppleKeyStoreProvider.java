/*
 * Opens the macOS keychain as the Apple provider's KeychainStore. Any failure, including a missing
 * provider, becomes a KeyStoreException with a message for the user.
 */
package co.com.garribex.keystore;

import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Llavero de macOS (KeychainStore del proveedor Apple).
 */
public class AppleKeyStoreProvider implements KeyStoreProvider {

    @Override
    public KeyStore getKeystore(char[] password) throws KeyStoreException {
        try {
            KeyStore keyStore = KeyStore.getInstance("KeychainStore", "Apple");
            // The null stream makes the store load the keychain itself instead of reading a file.
            keyStore.load(null, password);
            return keyStore;
        } catch (Exception ex) {
            throw new KeyStoreException("No se pudo abrir el llavero de macOS.", ex);
        }
    }
}
