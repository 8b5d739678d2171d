package co.com.garribex.sign.xml;

import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;

/**
 * Documento XML para firmar; element es el nombre del elemento que se firma (vacío: la raíz).
 */
public class XmlParameters extends SignatureParameters {

    /**
     * Matched by tag name and the first match is signed; "" signs the root, and null fails on
     * isEmpty.
     */
    private final String element;

    public XmlParameters(byte[] data, String fileNameAndExtension, CertificateConfiguration certificate, String element) {
        super(data, fileNameAndExtension, certificate);
        this.element = element;
    }

    public String getElement() {
        return element;
    }
}
