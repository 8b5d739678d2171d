package co.com.garribex.sign.certificate;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Certificado tomado del almacén de certificados del sistema, con el proveedor del almacén.
 */
public class CerticateFromX509 extends CertificateConfiguration {

    /**
     * Pass the provider of the store the key came from; both signers sign with it.
     */
    public CerticateFromX509(X509Certificate certificate, PrivateKey privateKey, Certificate[] chain, Provider provider) {
        this.certificate = certificate;
        this.privateKey = privateKey;
        this.chain = chain;
        this.provider = provider;
    }
}
