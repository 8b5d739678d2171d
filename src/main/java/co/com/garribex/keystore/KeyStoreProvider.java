package co.com.garribex.keystore;

import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Define los metodos necesarios que deben implementar los diferentes keystores

 */
public interface KeyStoreProvider {
    /**
     * Returns the platform key store, opened with the given password.
     */
    KeyStore getKeystore(char[] password) throws KeyStoreException;
}
