package co.com.garribex.keystore;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;

/**
 * Almacén de certificados de Firefox: la base de datos NSS (cert9.db) del primer perfil que la
 * tenga, abierta en solo lectura con el proveedor SunPKCS11 y la libnss3 del sistema.
 */
public class LinuxKeyStoreProvider implements KeyStoreProvider {

    /** NSS se configura una sola vez por proceso; las cargas siguientes usan el mismo proveedor. */
    private static Provider nss;

    @Override
    public KeyStore getKeystore(char[] password) throws KeyStoreException {
        // listFiles gives null when the directory is missing or unreadable; the final exception is
        // thrown then.
        File[] profiles = new File(System.getProperty("user.home"), ".mozilla/firefox").listFiles();
        if (profiles != null) {
            for (File profile : profiles) {
                // The first profile holding cert9.db is used; File.listFiles defines no order.
                if (new File(profile, "cert9.db").isFile()) {
                    try {
                        // Configured once with the first profile found; later calls keep that
                        // profile even when user.home changes.
                        if (nss == null) {
                            // The configured provider is not added to Security, so it is passed to
                            // getInstance directly.
                            nss = Security.getProvider("SunPKCS11").configure("--name=NSS\nnssSecmodDirectory=\"sql:"
                                    + profile.getAbsolutePath() + "\"\nnssDbMode=readOnly\nnssModule=keystore\n");
                        }
                        KeyStore keyStore = KeyStore.getInstance("PKCS11", nss);
                        keyStore.load(null, password);
                        return keyStore;
                    } catch (Exception ex) {
                        // A failure in the first matching profile ends the search; later profiles
                        // are not tried.
                        throw new KeyStoreException("No se pudo abrir el almacén de certificados de Firefox.", ex);
                    }
                }
            }
        }
        throw new KeyStoreException("No se encontró un perfil de Firefox con almacén de certificados.");
    }
}
