/*
 * Maps a signature type name to a signer that shares the caller's parameter list. Either PKCS7
 * name gives a PKCS7Sign, and either XML name gives an XmlSign. The second name of each pair turns
 * on hash mode or enveloped mode.
 */
package co.com.garribex.sign;

import co.com.garribex.sign.pkcs7.PKCS7Sign;
import co.com.garribex.sign.xml.XmlSign;

import java.util.List;

/**
 * Implementa el patron factory para retornar el firmador de cada tipo de firma.
 */
public class SignFactory {

    public static final String PKCS7 = "PKCS7";
    public static final String PKCS7Hash = "PKCS7Hash";
    public static final String XMLEnveloping = "XMLEnveloping";
    public static final String XMLEnveloped = "XMLEnveloped";

    public static Sign getSigner(String type, List<SignatureParameters> parameters) {
        if (PKCS7.equals(type) || PKCS7Hash.equals(type)) {
            return new PKCS7Sign(parameters, PKCS7Hash.equals(type));
        } else if (XMLEnveloping.equals(type) || XMLEnveloped.equals(type)) {
            return new XmlSign(parameters, XMLEnveloped.equals(type));
        }
        // The match is exact and case-sensitive, so a null type or "pkcs7" ends up here.
        throw new IllegalArgumentException("No ha seleccionado un tipo válido de firma.");
    }
}
