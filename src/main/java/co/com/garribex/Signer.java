/*
 * Turns an input text and a sign-type name into signature parameters, gets a signer from
 * SignFactory in the constructor, and runs it in signContent, which stores the results for the
 * getters. For "pdf" and "archivoDist" the text holds several base64 chunks separated by "%". Each
 * chunk becomes its own PKCS7 parameter set, and the signed results are re-encoded and joined with
 * "%". Other types sign the raw text bytes once. The constructor must succeed before signContent,
 * and the getters only have results after signContent has run.
 */
package co.com.garribex;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.sign.Sign;
import co.com.garribex.sign.SignFactory;
import co.com.garribex.sign.SignatureParameters;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.exception.SignException;
import co.com.garribex.sign.pkcs7.PKCS7Parameters;
import co.com.garribex.sign.xml.XmlParameters;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class Signer {
	private String text;
	private String signType;

	private Sign sign;

	private SignatureParameters signParameters;
	/**
	 * Set only by signContent for the single-document types, with the last successful result
	 * winning; it stays null for "pdf" and "archivoDist".
	 */
	private byte[] signedText;
	/**
	 * Accumulates the pdf or archivoDist results of this Signer's signContent call.
	 */
	private String signedPDFsOrPkcs7 = "";

	private CertificateConfiguration certificate;

	public String getMessageBase64() {
		return Base64.getMimeEncoder().encodeToString(signedText);
	}
	public String getMessageAsString() {
		// Multi-document types keep their output as a "%"-joined base64 string, so the raw bytes
		// in signedText are not used for them.
		if(signType.equalsIgnoreCase("pdf") || signType.equalsIgnoreCase("archivoDist")){
			return signedPDFsOrPkcs7;
		} else {
			return new String(signedText);
		}
	}

	/**
	 * Any failure here, including an empty text or an unknown type, is printed and rethrown.
	 */
	public Signer(String text,String signType,CertificateConfiguration certificate) throws Exception {
		try {
			if(text==null || text.isEmpty()){
				throw new Exception("No se puede firmar una cadena de texto vacía.");
			}
			this.certificate=certificate;
			List<SignatureParameters> signParametersList =new ArrayList<SignatureParameters>();
			this.text = text;
			this.signType = signType;
			String typeSign = "";
			// getBytes uses the platform default charset, so the bytes signed depend on the JVM's
			// encoding.
			byte[] data = this.text.getBytes();

			if (data.length==0) {
				throw new Exception("No se puede firmar una cadena de texto vacía.");
			}
			if (signType.equalsIgnoreCase("pkcs7attached")) {

				// The attached and detached branches differ only in this boolean argument.
				signParameters = new PKCS7Parameters(data, null,certificate, true);
				signParametersList.add(signParameters);
				typeSign = SignFactory.PKCS7;

			} else if (signType.equalsIgnoreCase("pkcs7detached")) {
				signParameters = new PKCS7Parameters(data, null, certificate, false);
				signParametersList.add(signParameters);
				typeSign = SignFactory.PKCS7;

			} else if (signType.equalsIgnoreCase("xmlenveloping")) {

				// Both XML branches build identical parameters; only the factory type chosen below
				// differs.
				signParameters = new XmlParameters(data, null, certificate, "");
				signParametersList.add(signParameters);
				typeSign = SignFactory.XMLEnveloping;
			} else if (signType.equalsIgnoreCase("xmlenveloped")) {

				signParameters = new XmlParameters(data, null, certificate, "");
				signParametersList.add(signParameters);
				typeSign = SignFactory.XMLEnveloped;
			}else if (signType.equalsIgnoreCase("pdf")) {
				// For a text of the form A%B, two chunks are decoded and signed separately.
				// String.split drops trailing empty strings, so output ending in "%" from
				// signContent splits back cleanly.
				String[] base64Content = (new String(data)).split("%");
				typeSign = SignFactory.PKCS7;
				for(String base : base64Content){
					byte[] dataToSign = null;
					try {
						dataToSign = Base64.getMimeDecoder().decode(base);
					} catch (IllegalArgumentException ex) {
						throw new Exception("Problemas al decodificar base 64." + ex.getMessage());
					}
					PKCS7Parameters pKCS7Parameters = new PKCS7Parameters(dataToSign, null, certificate, true);
					pKCS7Parameters.setFileNameAndExtension(typeSign);
					pKCS7Parameters.setVerifyDocument(false);
					signParametersList.add(pKCS7Parameters);
				}

			}else if (signType.equalsIgnoreCase("archivoDist")) {
				String[] base64Content = (new String(data)).split("%");
				typeSign = SignFactory.PKCS7Hash;
				for(String base : base64Content){
					// "$" is a regex metacharacter, so it is escaped. A chunk has the form
					// base64$name, and only the part before the first "$" is decoded.
					String[] fileNameAndBase64 = base.split("\\$");
					byte[] dataToSign = null;
					try {
						dataToSign = Base64.getMimeDecoder().decode(fileNameAndBase64[0]);
					} catch (IllegalArgumentException ex) {
						throw new Exception("Problemas al decodificar base 64." + ex.getMessage());
					}
					PKCS7Parameters pKCS7Parameters = new PKCS7Parameters(dataToSign, null, certificate, true);
					pKCS7Parameters.setVerifyDocument(false);
					// A name is set only when there is exactly one "$". With none, or with more
					// than one, no name is set.
					if(fileNameAndBase64.length==2){
						pKCS7Parameters.setFileNameAndExtension(fileNameAndBase64[1]);
					}
					signParametersList.add(pKCS7Parameters);
				}

			} else {
				throw new Exception("No ha seleccionado un tipo válido de firma.");
			}
			System.out.println(typeSign);
			// For the multi-document types the signParameters field is never assigned, so their
			// verify flag is set on each item inside the loops instead.
			if (!signType.equalsIgnoreCase("pdf") && !signType.equalsIgnoreCase("archivoDist")) {
				signParameters.setVerifyDocument(false);
			}			
			try {
				sign = SignFactory.getSigner(typeSign, signParametersList);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw ex;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	public void signContent() throws Exception {
		// The constructor rethrows any factory exception, so sign can be null here only if the
		// factory returned null.
		if (sign == null) throw new Exception("No ha seleccionado un tipo válido de firma.");
		List<ProcessResponseSign> prs = new ArrayList<ProcessResponseSign>();
		try {
			prs = sign.signData();
		} catch (SignException ex) {
			ex.printStackTrace();
			// The SignException message is kept as the new message; other exceptions are wrapped
			// whole.
			throw new Exception(ex.getMessage(), ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception(ex);
		}
		
		// Results are handled in order. The first failure throws after earlier successes have
		// already been appended, and each call appends again rather than resetting.
		for(ProcessResponseSign pp : prs){
			if (pp.isExito()) {
				if(signType.equalsIgnoreCase("pdf") || signType.equalsIgnoreCase("archivoDist")){
					signedPDFsOrPkcs7 += Base64.getMimeEncoder().encodeToString(pp.getResultado()) + "%";
				}else{
					signedText = pp.getResultado();
				}

			}  else {
				List<MessageResponse> mensajes = pp.getMessageResponse();
				String lista = "";
				for (int m = 0; m < mensajes.size(); m++) {
					// Each line reads "code: message " followed by a newline.
					lista += mensajes.get(m).getCodigo() + ": " + mensajes.get(m).getMensaje() + " \n";				
				}
				throw new Exception(lista);
			} 
		}
	}

}
