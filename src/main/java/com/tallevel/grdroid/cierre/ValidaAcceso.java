package com.tallevel.grdroid.cierre;

import android.content.ContentValues;

/**
 * Credenciales del lector: la respuesta del servidor de acceso, elemento por elemento. userType 0
 * anónimo, 1 suscriptor, 3 registrado (con prueba); status "1" da navegación completa; el perfil
 * "3" (sin suscripción) es el que tienen las credenciales vacías.
 */
public class ValidaAcceso {
    public static final ValidaAcceso emptyCredentials = new ValidaAcceso(new ContentValues());

    final ContentValues datos;

    public ValidaAcceso(ContentValues datos) {
        this.datos = datos;
    }

    String get(String key) {
        String v = datos.getAsString(key);
        return v == null ? "" : v;
    }

    public int getUserType() {
        try {
            return Integer.parseInt(get("userType").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getUserTypeDescription() { return get("userTypeDescription"); }
    public String getUserName() { return get("userName"); }
    public String getNoSubscriptor() { return get("noSubscriptor"); }
    public String getUsuarioInfostats() { return get("usuarioInfostats"); }
    public String getStatus() { return get("status").isEmpty() ? "0" : get("status"); }
    public String getPerfilSuscriptor() { return get("perfilSuscriptor").isEmpty() ? "3" : get("perfilSuscriptor"); }
}
