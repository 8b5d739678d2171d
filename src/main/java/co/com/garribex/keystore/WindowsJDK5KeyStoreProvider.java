package co.com.garribex.keystore;

/**
 * El mismo almacén Windows-MY; la fábrica lo elige en Windows para Java anterior a 1.6, y para el
 * navegador Explorer con toda versión que no empiece por 1.6.
 */
public class WindowsJDK5KeyStoreProvider extends WindowsJDK6KeyStoreProvider {
}
