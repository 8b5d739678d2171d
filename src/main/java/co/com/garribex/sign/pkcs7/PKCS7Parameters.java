package co.com.garribex.sign.pkcs7;

import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;

/**
 * Documento para firma PKCS7: attached incluye los datos en la firma, detached los deja fuera.
 */
public class PKCS7Parameters extends SignatureParameters {

    /**
     * Ignored in hash mode, where the content is always left out.
     */
    private final boolean attached;

    public PKCS7Parameters(byte[] data, String fileNameAndExtension, CertificateConfiguration certificate, boolean attached) {
        super(data, fileNameAndExtension, certificate);
        this.attached = attached;
    }

    public boolean isAttached() {
        return attached;
    }
}
