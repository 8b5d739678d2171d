/*
 * Signs each document of the list in turn, producing a DER-encoded CMS SignedData with
 * SHA256withRSA that includes the signer's chain. In normal mode the data itself is signed, and it
 * is kept inside the signature only when attached is set. In hash mode the data is taken as an
 * already computed SHA-256 digest and becomes the signed messageDigest attribute, while the
 * content stays absent. When the verify flag is set, each result is checked against the signer's
 * certificate before it is returned.
 */
package co.com.garribex.sign.pkcs7;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.exception.SignException;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Firma PKCS7 (CMS SignedData, DER) con SHA-256 y RSA, con la cadena de certificados incluida. En
 * modo hash cada documento es el resumen SHA-256 de un archivo que se queda con la página: la firma
 * no lleva los datos y su atributo messageDigest es ese resumen, así que verifica contra el archivo.
 */
public class PKCS7Sign implements Sign {

    private final List<SignatureParameters> parameters;
    /**
     * True when the factory is given the PKCS7Hash type name.
     */
    private final boolean hash;

    public PKCS7Sign(List<SignatureParameters> parameters, boolean hash) {
        this.parameters = parameters;
        this.hash = hash;
    }

    @Override
    public List<ProcessResponseSign> signData() throws SignException {
        List<ProcessResponseSign> responses = new ArrayList<ProcessResponseSign>();
        for (SignatureParameters signParameters : parameters) {
            // Every entry must be a PKCS7Parameters, or the cast throws. Every response is marked
            // successful, because a failure throws instead; the responses built so far are then
            // not returned.
            responses.add(new ProcessResponseSign(true, sign((PKCS7Parameters) signParameters), null));
        }
        return responses;
    }

    private byte[] sign(PKCS7Parameters signParameters) throws SignException {
        CertificateConfiguration certificate = signParameters.getCertificate();
        byte[] data = signParameters.getData();
        try {
            JcaContentSignerBuilder contentSigner = new JcaContentSignerBuilder("SHA256withRSA");
            // Las claves del almacén solo se usan con el proveedor del almacén.
            if (certificate.getProvider() != null) {
                contentSigner.setProvider(certificate.getProvider());
            }
            // The digest calculator comes from the default providers, while the signing itself can
            // use the store's provider.
            JcaSignerInfoGeneratorBuilder signerInfo = new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().build());
            if (hash) {
                // The table already holds messageDigest, so the signed attributes carry this value
                // instead of a digest of the empty content. The data must therefore be the 32-byte
                // SHA-256 digest of the file.
                signerInfo.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(
                        new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(data))))));
            }
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(signerInfo.build(contentSigner.build(certificate.getPrivateKey()),
                    certificate.getCertificate()));
            generator.addCertificates(new JcaCertStore(Arrays.asList(certificate.getChain())));
            // In hash mode the content is absent and encapsulation is off, so the result is always
            // detached. Otherwise attached decides whether the data goes inside.
            byte[] signed = hash
                    ? generator.generate(new CMSAbsentContent(), false).getEncoded(ASN1Encoding.DER)
                    : generator.generate(new CMSProcessableByteArray(data), signParameters.isAttached()).getEncoded(ASN1Encoding.DER);
            if (signParameters.isVerifyDocument()) {
                // The signature is read back in the way that matches its mode. Hash mode gives a
                // map from SHA-256 to the supplied digest. Normal mode gives the original bytes as
                // content, which serves both attached and detached results.
                verify(hash ? new CMSSignedData(Collections.singletonMap(NISTObjectIdentifiers.id_sha256, data), signed)
                        : new CMSSignedData(new CMSProcessableByteArray(data), signed), certificate.getCertificate());
            }
            return signed;
        } catch (SignException ex) {
            // The invalid-signature error from verify passes through without the generic prefix.
            throw ex;
        } catch (Exception ex) {
            throw new SignException("Error al generar la firma PKCS7: " + ex.getMessage(), ex);
        }
    }

    private void verify(CMSSignedData signedData, X509Certificate certificate) throws Exception {
        // Only the first signer is checked; the generator above was given exactly one.
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        // A false result means the signature or the messageDigest does not match the certificate
        // and content.
        if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate))) {
            throw new SignException("La firma PKCS7 generada no es válida.", null);
        }
    }
}
