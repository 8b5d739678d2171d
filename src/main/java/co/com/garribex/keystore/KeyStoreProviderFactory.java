/*
 * Chooses a KeyStoreProvider implementation from the os.name and java.version system properties. A
 * second overload first routes on a browser name. Both match operating systems by a
 * case-insensitive prefix of os.name and throw IllegalArgumentException when no branch applies.
 */
package co.com.garribex.keystore;

import java.util.logging.Logger;

/**
 * Implementa el patron factory para retornar la implementacion adecuada deacuerdo al sistema operativo
 * 
 */
public class KeyStoreProviderFactory 
{
  private static final Logger log = 
      Logger.getLogger( KeyStoreProviderFactory.class.getName() );

  public static KeyStoreProvider createKeyStoreProvider()
  {
    String osName = System.getProperty( "os.name" );
    String javaVersion = System.getProperty( "java.version" );
  
    log.finer( "Operating System:" + osName );
    log.finer("Java Version:" + javaVersion );

    String ver = "1.6";

    // indexOf == 0 is a prefix test, so "Windows 10" matches, while a name that only contains
    // "WINDOWS" later does not.
    if( osName.toUpperCase().indexOf( "WINDOWS" ) == 0 ) {
        // This is a lexicographic string comparison: "1.8.0" and "11.0.2" are both >= "1.6" and
        // get the JDK6 provider, while "1.5.0" gets JDK5.
        if( javaVersion.compareTo( ver ) >= 0 ) {
          return new WindowsJDK6KeyStoreProvider();
        } else {
          return new WindowsJDK5KeyStoreProvider();
        }
    } else if( osName.toUpperCase().indexOf( "LINUX" ) == 0 ) {
        return new LinuxKeyStoreProvider();
    } else if( osName.toUpperCase().indexOf( "MAC" ) == 0 ) {
        return new AppleKeyStoreProvider();
    }

    throw new IllegalArgumentException( "Sistema operativo no soportado!" );

  }
  
  //Create keyStore by browser type arg
  public static KeyStoreProvider createKeyStoreProvider(String browser)
  {
    String osName = System.getProperty( "os.name" );
    String javaVersion = System.getProperty( "java.version" );
    
    log.finer( "Operating System:" + osName );
    log.finer("Java Version:" + javaVersion );
    
    // A null browser throws NullPointerException here. "Explorer" on a non-Windows system returns
    // null instead of throwing.
    if(browser.equals("Explorer")){
    	if( osName.toUpperCase().indexOf( "WINDOWS" ) == 0 ) {
        // Unlike the other overload, only versions starting with "1.6" get the JDK6 provider, so
        // "1.8" falls to JDK5.
        if( javaVersion.indexOf( "1.6" ) == 0 ) {
          return new WindowsJDK6KeyStoreProvider();
        } else {
          return new WindowsJDK5KeyStoreProvider();
        }
        
    	}
    	return null;
    }else if(browser.equals("Firefox") || osName.toUpperCase().indexOf( "LINUX" ) == 0){
        System.out.println("Pasó por aca");
    	return new LinuxKeyStoreProvider();
    } else if( osName.toUpperCase().indexOf( "MAC" ) == 0 ) {
        return new AppleKeyStoreProvider();
    }

    throw new IllegalArgumentException( "Sistema operativo no soportado!" );

  }
  
}
