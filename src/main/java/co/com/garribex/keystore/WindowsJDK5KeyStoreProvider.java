package co.com.garribex.keystore;

/**
 * El mismo almacén Windows-MY; la fábrica lo elige para el navegador Explorer con Java posterior a 1.6.
 */
public class WindowsJDK5KeyStoreProvider extends WindowsJDK6KeyStoreProvider {
}
