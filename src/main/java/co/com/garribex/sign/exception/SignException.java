package co.com.garribex.sign.exception;

/**
 * Falla de la firma misma: la clave, el proveedor, la estructura CMS o la firma XML.
 */
public class SignException extends Exception {

    /**
     * cause is null when a signature was made but failed its own check.
     */
    public SignException(String message, Throwable cause) {
        super(message, cause);
    }
}
