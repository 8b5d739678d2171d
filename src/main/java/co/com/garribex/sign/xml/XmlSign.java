/*
 * Parses each document with namespaces, picks the element to sign, and builds an XML signature
 * over it with the JDK's DOM signature API. The document holding the signature is then serialized.
 * Enveloped mode signs the whole parsed document with the enveloped-signature transform and
 * appends ds:Signature to the element. Enveloping mode puts the element inside a ds:Object with Id
 * "object" in a new document whose root is the signature. A document that does not parse gives a
 * failed response with a message, and the loop goes on. A failure while signing or verifying
 * throws SignException and ends the whole list.
 */
package co.com.garribex.sign.xml;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.exception.SignException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Firma XML (RSA-SHA256, resumen SHA-256, KeyInfo con el certificado X509). Enveloped: la firma
 * se agrega al elemento y el resultado es el documento completo. Enveloping: el elemento queda
 * dentro de un ds:Object de la firma y el resultado es el documento de la firma.
 */
public class XmlSign implements Sign {

    private final List<SignatureParameters> parameters;
    private final boolean enveloped;

    public XmlSign(List<SignatureParameters> parameters, boolean enveloped) {
        this.parameters = parameters;
        this.enveloped = enveloped;
    }

    @Override
    public List<ProcessResponseSign> signData() throws SignException {
        List<ProcessResponseSign> responses = new ArrayList<ProcessResponseSign>();
        for (int i = 0; i < parameters.size(); i++) {
            XmlParameters signParameters = (XmlParameters) parameters.get(i);
            // Numbering starts at 1: the third entry with no file name is reported as "documento
            // 3".
            String name = signParameters.getFileNameAndExtension() != null
                    ? signParameters.getFileNameAndExtension() : "documento " + (i + 1);
            DocumentBuilder builder;
            Document document;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // The XML signature API works on namespace-aware DOM trees, and the ds prefix
                // relies on it.
                factory.setNamespaceAware(true);
                builder = factory.newDocumentBuilder();
                document = builder.parse(new ByteArrayInputStream(signParameters.getData()));
            } catch (Exception ex) {
                responses.add(new ProcessResponseSign(false, null, Collections.singletonList(
                        new MessageResponse("XML", "El " + name + " no es un XML válido."))));
                // The failed response keeps this document's place, so the responses stay in list
                // order.
                continue;
            }
            // An empty name selects the root; otherwise the first element with that tag in
            // document order is signed. If no element has the tag, item(0) is null and signing
            // fails with SignException.
            Element element = signParameters.getElement().isEmpty() ? document.getDocumentElement()
                    : (Element) document.getElementsByTagName(signParameters.getElement()).item(0);
            // Enveloped writes into the parsed document itself. Enveloping starts from an empty
            // document made by the same builder.
            Document result = enveloped ? document : builder.newDocument();
            responses.add(new ProcessResponseSign(true, sign(result, element, signParameters), null));
        }
        return responses;
    }

    private byte[] sign(Document result, Element element, XmlParameters signParameters) throws SignException {
        CertificateConfiguration certificate = signParameters.getCertificate();
        try {
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            DigestMethod digest = factory.newDigestMethod(DigestMethod.SHA256, null);
            Reference reference;
            List<XMLObject> objects = null;
            Node parent;
            if (enveloped) {
                // URI "" covers the whole document. The enveloped transform removes the signature
                // from what is digested, which is why the signature can sit inside the signed
                // content.
                reference = factory.newReference("", digest, Collections.singletonList(
                        factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
                parent = element;
            } else {
                objects = Collections.singletonList(factory.newXMLObject(
                        Collections.singletonList(new DOMStructure(element)), "object", null, null));
                // "#object" points to the ds:Object through its Id "object", so the Id and the URI
                // must change together.
                reference = factory.newReference("#object", digest);
                // The new document is empty, so the appended signature becomes its root element.
                parent = result;
            }
            // Uses inclusive canonicalization without comments, with RSA-SHA256 over the single
            // reference.
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
            KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
            KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
                    keyInfoFactory.newX509Data(Collections.singletonList(certificate.getCertificate()))));
            DOMSignContext signContext = new DOMSignContext(certificate.getPrivateKey(), parent);
            // Con prefijo, el elemento firmado no queda en el espacio de nombres de la firma.
            signContext.setDefaultNamespacePrefix("ds");
            // Las claves del almacén solo se usan con el proveedor del almacén.
            signContext.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", certificate.getProvider());
            // Signing appends ds:Signature as the last child of parent; the check below finds it
            // there.
            factory.newXMLSignature(signedInfo, keyInfo, objects, null, null).sign(signContext);
            if (signParameters.isVerifyDocument()) {
                // Validation uses the certificate's public key directly, not the KeyInfo written
                // into the signature.
                DOMValidateContext context = new DOMValidateContext(certificate.getCertificate().getPublicKey(), parent.getLastChild());
                if (!factory.unmarshalXMLSignature(context).validate(context)) {
                    throw new SignException("La firma XML generada no es válida.", null);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Uses the transformer's default settings, which write an XML declaration; the test
            // checks that the output starts with "<?xml".
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(result), new StreamResult(out));
            return out.toByteArray();
        } catch (SignException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SignException("Error al generar la firma XML: " + ex.getMessage(), ex);
        }
    }
}
