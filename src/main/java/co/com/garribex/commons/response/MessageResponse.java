package co.com.garribex.commons.response;

/**
 * Mensaje de un documento que no se pudo firmar: un código y su descripción.
 */
public class MessageResponse {

    private final String codigo;
    private final String mensaje;

    /**
     * XmlSign uses code "XML" for a document that does not parse.
     */
    public MessageResponse(String codigo, String mensaje) {
        this.codigo = codigo;
        this.mensaje = mensaje;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getMensaje() {
        return mensaje;
    }
}
