/*
 * Signs sample inputs through Signer with the PKCS#12 certificate from test resources, then
 * verifies each result independently: CMS output with BouncyCastle and XML output with the JDK XML
 * signature API. Every test goes through sign, which builds one Signer per call, signs, and reads
 * the output as a string or as Base64 depending on the sign type. Each call to certificate reads
 * the keystore file again, so signing and verification always use the same key pair. The last test
 * checks the message of each rejected input.
 */
package co.com.garribex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.com.garribex.sign.certificate.CertificateFromBytes;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SignerTest {

    static final String P12 = "src/test/resources/firmante.p12";
    static final String PASSWORD = "clave123";

    static CertificateFromBytes certificate() throws Exception {
        return new CertificateFromBytes(Files.readAllBytes(Paths.get(P12)), PASSWORD);
    }

    /** Checks a DER CMS signature over content with the test certificate. */
    static void assertCmsVerifies(byte[] der, byte[] content) throws Exception {
        X509Certificate cert = certificate().getCertificate();
        // The content is passed explicitly so the same check works for detached signatures, which
        // carry none; only the first signer is checked.
        SignerInformation signer = new CMSSignedData(new CMSProcessableByteArray(content), der)
                .getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
    }

    static String sign(String text, String type) throws Exception {
        Signer signer = new Signer(text, type, certificate());
        signer.signContent();
        // XML, pdf and archivoDist types are read as plain strings; the rest come as Base64, which
        // callers decode with the MIME decoder so that line breaks are tolerated.
        return type.startsWith("xml") || type.equals("pdf") || type.equals("archivoDist")
                ? signer.getMessageAsString() : signer.getMessageBase64();
    }

    @Test
    void pkcs7AttachedCarriesTheTextAndDetachedLeavesItOut() throws Exception {
        byte[] attached = Base64.getMimeDecoder().decode(sign("hola mundo", "pkcs7attached"));
        // An attached signature embeds the signed bytes, so they read back as the original text.
        assertEquals("hola mundo", new String((byte[]) new CMSSignedData(attached).getSignedContent().getContent()));
        assertCmsVerifies(attached, "hola mundo".getBytes());

        byte[] detached = Base64.getMimeDecoder().decode(sign("hola mundo", "pkcs7detached"));
        // A detached signature carries no content, so getSignedContent returns null.
        assertEquals(null, new CMSSignedData(detached).getSignedContent());
        assertCmsVerifies(detached, "hola mundo".getBytes());
    }

    @Test
    void xmlEnvelopedAndEnvelopingValidate() throws Exception {
        Element enveloped = assertXmlValidates(sign("<factura><total>10</total></factura>", "xmlenveloped"));
        // Enveloped places the Signature inside the signed document's root, so its parent is
        // factura.
        assertEquals("factura", enveloped.getParentNode().getLocalName());

        Element enveloping = assertXmlValidates(sign("<factura><total>10</total></factura>", "xmlenveloping"));
        // Enveloping instead wraps the document in a ds:Object inside the Signature.
        Element object = (Element) enveloping.getElementsByTagNameNS(XMLSignature.XMLNS, "Object").item(0);
        assertEquals("factura", object.getFirstChild().getNodeName());
    }

    private static Element assertXmlValidates(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the NS lookups and for signature validation to resolve
        // the ds namespace.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element signature = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        DOMValidateContext context = new DOMValidateContext(certificate().getCertificate().getPublicKey(), signature);
        Element object = (Element) signature.getElementsByTagNameNS(XMLSignature.XMLNS, "Object").item(0);
        if (object != null) {
            // Without a schema, DOM does not treat Id as an ID attribute, so a reference to the
            // Object by fragment would not resolve.
            context.setIdAttributeNS(object, null, "Id");
        }
        // validate checks both the signature value and the digest of every reference.
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
        return signature;
    }

    @Test
    void pdfGivesOneAttachedSignaturePerDocumentAndASecondSigningOnlyItsOwn() throws Exception {
        String[] documents = {"primero", "segundo"};
        // pdf input is Base64 documents joined by '%', here two entries.
        String input = Base64.getEncoder().encodeToString(documents[0].getBytes()) + "%"
                + Base64.getEncoder().encodeToString(documents[1].getBytes());
        // The same input is signed twice; the second result must still hold exactly two parts, so
        // nothing from the first signing carries over.
        sign(input, "pdf");
        String[] signatures = sign(input, "pdf").split("%");
        assertEquals(2, signatures.length);
        for (int i = 0; i < documents.length; i++) {
            // Parts come back in input order, each verifying against its own document.
            assertCmsVerifies(Base64.getMimeDecoder().decode(signatures[i]), documents[i].getBytes());
        }
    }

    @Test
    void archivoDistSignsTheDigestSoTheSignatureVerifiesAgainstTheFile() throws Exception {
        byte[] file = "contenido del archivo".getBytes();
        String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(file));
        // Each entry is a Base64 SHA-256 digest, '$', and a file name; entries are joined by '%'.
        String result = sign(digest + "$archivo.txt%" + digest + "$copia.txt", "archivoDist");
        assertTrue(result.endsWith("%"));
        // split drops the trailing empty piece, leaving one signature per entry.
        String[] signatures = result.split("%");
        assertEquals(2, signatures.length);
        byte[] der = Base64.getMimeDecoder().decode(signatures[0]);
        assertEquals(null, new CMSSignedData(der).getSignedContent());
        // The signature has no content, yet it verifies against the raw file, because the signed
        // value matches the file's SHA-256 digest.
        assertCmsVerifies(der, file);
    }

    @Test
    void eachFaultGivesItsMessage() throws Exception {
        assertEquals("No se puede firmar una cadena de texto vacía.",
                assertThrows(Exception.class, () -> sign("", "pkcs7attached")).getMessage());
        assertEquals("No ha seleccionado un tipo válido de firma.",
                assertThrows(Exception.class, () -> sign("hola", "cades")).getMessage());
        // The segment after '%' is a single character, which cannot be a whole Base64 group.
        assertTrue(assertThrows(Exception.class, () -> sign("aG9sYQ==%a", "pdf")).getMessage()
                .startsWith("Problemas al decodificar base 64."));
        assertTrue(assertThrows(Exception.class, () -> sign("esto no es XML", "xmlenveloped")).getMessage()
                .contains("no es un XML válido"));
        assertEquals("La contraseña es incorrecta o el archivo no es un certificado P12 válido.",
                assertThrows(Exception.class, () -> new CertificateFromBytes(Files.readAllBytes(Paths.get(P12)), "otra")).getMessage());
    }
}
