package co.com.garribex.sign.certificate;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Certificado con el que se firma: el certificado, su clave privada, su cadena y el proveedor que
 * guarda la clave (null: los proveedores por defecto).
 */
public abstract class CertificateConfiguration {

    /**
     * Set only by subclass constructors; there are no setters.
     */
    protected X509Certificate certificate;
    protected PrivateKey privateKey;
    protected Certificate[] chain;
    protected Provider provider;

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Put whole into PKCS7 signatures, where a null chain makes Arrays.asList throw.
     */
    public Certificate[] getChain() {
        return chain;
    }

    public Provider getProvider() {
        return provider;
    }
}
