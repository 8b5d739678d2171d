/*
 * Wraps one key entry of a system store so the certificate list can show it. The alias,
 * certificate, private key and chain are kept as given. The issuer and expiry are read from the
 * certificate on each call.
 */
package co.com.garribex;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Un certificado con clave privada del almacén del sistema, como lo muestra la lista.
 */
public class CertificateInfo {

    private final String alias;
    private final X509Certificate certificateX509;
    private final PrivateKey privateKey;
    private final Certificate[] certChain;

    public CertificateInfo(String alias, X509Certificate certificateX509, PrivateKey privateKey, Certificate[] certChain) {
        this.alias = alias;
        this.certificateX509 = certificateX509;
        this.privateKey = privateKey;
        this.certChain = certChain;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Gives the issuer's distinguished name as X500Principal.getName() formats it, in RFC 2253
     * form.
     */
    public String getEmisor() {
        return certificateX509.getIssuerX500Principal().getName();
    }

    /**
     * The date returned is the end of validity (notAfter), not the issue date.
     */
    public Date getFecha() {
        return certificateX509.getNotAfter();
    }

    public X509Certificate getCertificateX509() {
        return certificateX509;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public Certificate[] getCertChain() {
        return certChain;
    }
}
