/*
 * Checks which KeyStoreProvider class the factory picks by overriding the os.name and java.version
 * system properties, with and without a browser name. A fresh test instance captures the real
 * values first, and they are put back after each test. A null browser calls the no-argument
 * overload. Some combinations yield null and some throw IllegalArgumentException.
 */
package co.com.garribex.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class KeyStoreProviderFactoryTest {

    private final String osName = System.getProperty("os.name");
    private final String javaVersion = System.getProperty("java.version");

    /**
     * Restoring the properties keeps the faked OS and Java version from leaking into later tests
     * in the same JVM.
     */
    @AfterEach
    void restore() {
        System.setProperty("os.name", osName);
        System.setProperty("java.version", javaVersion);
    }

    private static Class<?> chosen(String os, String java, String browser) {
        System.setProperty("os.name", os);
        System.setProperty("java.version", java);
        KeyStoreProvider provider = browser == null ? KeyStoreProviderFactory.createKeyStoreProvider()
                : KeyStoreProviderFactory.createKeyStoreProvider(browser);
        return provider == null ? null : provider.getClass();
    }

    @Test
    void choosesByOperatingSystemAndJavaVersion() {
        // On Windows without a browser, Java 17 maps to the JDK6 provider and 1.5 maps to the JDK5
        // provider.
        assertEquals(WindowsJDK6KeyStoreProvider.class, chosen("Windows 10", "17.0.15", null));
        assertEquals(WindowsJDK5KeyStoreProvider.class, chosen("Windows XP", "1.5.0_22", null));
        assertEquals(LinuxKeyStoreProvider.class, chosen("Linux", "17.0.15", null));
        assertEquals(AppleKeyStoreProvider.class, chosen("Mac OS X", "17.0.15", null));
        assertThrows(IllegalArgumentException.class, () -> chosen("SunOS", "17.0.15", null));
    }

    @Test
    void choosesByBrowser() {
        assertEquals(WindowsJDK6KeyStoreProvider.class, chosen("Windows 7", "1.6.0_45", "Explorer"));
        // With Explorer, Java 17 gets the JDK5 provider, while 1.6 gets the JDK6 provider.
        assertEquals(WindowsJDK5KeyStoreProvider.class, chosen("Windows 10", "17.0.15", "Explorer"));
        // Explorer outside Windows gives no provider, and Chrome on Windows throws.
        assertNull(chosen("Linux", "17.0.15", "Explorer"));
        assertEquals(LinuxKeyStoreProvider.class, chosen("Windows 10", "17.0.15", "Firefox"));
        assertEquals(LinuxKeyStoreProvider.class, chosen("Linux", "17.0.15", "Chrome"));
        assertEquals(AppleKeyStoreProvider.class, chosen("Mac OS X", "17.0.15", "Safari"));
        assertThrows(IllegalArgumentException.class, () -> chosen("Windows 10", "17.0.15", "Chrome"));
    }
}
