/*
 * Converts the JSON array of recent events into LoMasReciente objects with their photo lists and
 * appends them to the caller's list. parse reads the array JsonDownloader stores under "array",
 * builds one event per object and one FotoLMR per photo object, and reports success once the array
 * exists.
 */
package com.tallevel.noticiasplay.parser;

import com.tallevel.grdroid.net.JsonDownloader;
import com.tallevel.noticiasplay.objects.LoMasReciente;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Eventos recientes de la fototienda, un arreglo (que JsonDownloader deja en "array") como el de
 * fotos sociales: [{id, titulodeevento, fecha, imagenpreview, fotos:[{fotogrande, piedefoto}]}].
 * Las rutas de las fotos son relativas a la config url_fgprevurl.
 */
public class LoMasRecienteParser extends JsonDownloader.JsonParser {

    /**
     * Owned by the caller; parse only appends to it and never clears it.
     */
    private final List<LoMasReciente> lista;

    public LoMasRecienteParser(List<LoMasReciente> lista) {
        this.lista = lista;
    }

    @Override
    public boolean parse(JSONObject json, Map<String, Object> downloadData) {
        JSONArray arr = json != null ? json.optJSONArray("array") : null;
        // No response or no array means failure, and the list is left untouched.
        if (arr == null) return false;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Entries that are not objects are skipped without failing the parse.
            if (o == null) continue;
            LoMasReciente lmr = new LoMasReciente();
            lmr.setId(o.optInt("id"));
            lmr.setTitulo(o.optString("titulodeevento"));
            lmr.setFecha(o.optString("fecha"));
            lmr.setImagenPreview(o.optString("imagenpreview"));
            List<LoMasReciente.FotoLMR> fotos = new ArrayList<>();
            JSONArray f = o.optJSONArray("fotos");
            // An event without a fotos array gets an empty list rather than null.
            for (int j = 0; f != null && j < f.length(); j++) {
                JSONObject fo = f.optJSONObject(j);
                if (fo == null) continue;
                LoMasReciente.FotoLMR foto = new LoMasReciente.FotoLMR();
                foto.setFotoGrande(fo.optString("fotogrande"));
                foto.setPieDeFoto(fo.optString("piedefoto"));
                fotos.add(foto);
            }
            lmr.setFotos(fotos);
            lista.add(lmr);
        }
        return true;
    }
}
