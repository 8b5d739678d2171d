package co.com.garribex.commons;

import co.com.garribex.commons.response.MessageResponse;

import java.util.List;

/**
 * Resultado de la firma de un documento: el documento firmado cuando fue exitosa, o los mensajes
 * que explican por qué no se pudo firmar.
 */
public class ProcessResponseSign {

    private final boolean exito;
    private final byte[] resultado;
    private final List<MessageResponse> messageResponse;

    /**
     * Both signers build success with the signed bytes and null messages, and failure with null
     * bytes and messages.
     */
    public ProcessResponseSign(boolean exito, byte[] resultado, List<MessageResponse> messageResponse) {
        this.exito = exito;
        this.resultado = resultado;
        this.messageResponse = messageResponse;
    }

    public boolean isExito() {
        return exito;
    }

    public byte[] getResultado() {
        return resultado;
    }

    public List<MessageResponse> getMessageResponse() {
        return messageResponse;
    }
}
