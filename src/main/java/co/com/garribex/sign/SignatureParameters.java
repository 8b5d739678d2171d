/*
 * Holds one document to sign together with the certificate that signs it. Subclasses add the
 * option their format needs. The bytes and the certificate are set once, in the constructor. The
 * file name and the verify flag can still change before signing.
 */
package co.com.garribex.sign;

import co.com.garribex.sign.certificate.CertificateConfiguration;

/**
 * Un documento para firmar: sus datos, su nombre y el certificado. Por defecto el firmador
 * verifica la firma que acaba de hacer.
 */
public abstract class SignatureParameters {

    private final byte[] data;
    /**
     * XmlSign uses this name in its error messages and falls back to "documento N" when it is
     * null.
     */
    private String fileNameAndExtension;
    private final CertificateConfiguration certificate;
    /**
     * Both signers check each new signature while this is true. A failed check makes signData
     * throw SignException instead of returning a response.
     */
    private boolean verifyDocument = true;

    public SignatureParameters(byte[] data, String fileNameAndExtension, CertificateConfiguration certificate) {
        this.data = data;
        this.fileNameAndExtension = fileNameAndExtension;
        this.certificate = certificate;
    }

    public byte[] getData() {
        return data;
    }

    public String getFileNameAndExtension() {
        return fileNameAndExtension;
    }

    public void setFileNameAndExtension(String fileNameAndExtension) {
        this.fileNameAndExtension = fileNameAndExtension;
    }

    public CertificateConfiguration getCertificate() {
        return certificate;
    }

    public boolean isVerifyDocument() {
        return verifyDocument;
    }

    public void setVerifyDocument(boolean verifyDocument) {
        this.verifyDocument = verifyDocument;
    }
}
