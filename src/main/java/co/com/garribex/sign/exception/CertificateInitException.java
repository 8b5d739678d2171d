package co.com.garribex.sign.exception;

/**
 * El certificado no se pudo cargar: contraseña errada, archivo inválido o sin clave privada.
 */
public class CertificateInitException extends Exception {

    /**
     * cause is null when nothing underlies the failure, as for a P12 without a key.
     */
    public CertificateInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
