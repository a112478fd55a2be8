package com.tallevel.noticiasplay.objects;

/**
 * Respuesta del servicio al guardar una alerta personalizada.
 */
public class ResponseCustomAlert {

    private String tipo;
    private String mensaje;

    public String getTipo() { return tipo; }
    public void setTipo(String v) { tipo = v; }
    public String getMensaje() { return mensaje; }
    public void setMensaje(String v) { mensaje = v; }
}
