package co.com.garribex.sign;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.sign.exception.SignException;

import java.util.List;

/**
 * Firma los documentos de una lista de parámetros.
 */
public interface Sign {

    /**
     * Devuelve una respuesta por cada documento, en el mismo orden. Un documento que no se puede
     * firmar da una respuesta fallida; una falla de la firma misma lanza SignException.
     */
    List<ProcessResponseSign> signData() throws SignException;
}
