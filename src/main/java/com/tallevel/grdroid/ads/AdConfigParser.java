package com.tallevel.grdroid.ads;

import com.tallevel.grdroid.parsers.JSONParser;
import com.tallevel.grdroid.utilerias.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Las configuraciones de anuncios: un arreglo (llega como {"array": [...]}) de objetos con
 * posicion, adType, url, tiempo (s), intervalo (min), animacion, siempreVisible, adBrowseOut,
 * adShowAlways, autoRefresh (0/1), arrNexusIndex, arrTopPadding y el tamano (width, height en dp)
 * del anuncio web. Las que no traen posicion se omiten.
 */
public class AdConfigParser extends JSONParser {

    private final List<AdvertisementPlacement> configs;

    public AdConfigParser(List<AdvertisementPlacement> configs) {
        this.configs = configs;
    }

    @Override
    public boolean parse(JSONObject json) {
        JSONArray arr = json.optJSONArray("array");
        if (arr == null) return false;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null && !Utilities.isNullorEmpty(o.optString("posicion"))) configs.add(new AdvertisementPlacement(o));
        }
        return true;
    }

    static String[] textos(JSONArray arr) {
        String[] textos = new String[arr != null ? arr.length() : 0];
        for (int i = 0; i < textos.length; i++) textos[i] = arr.optString(i);
        return textos;
    }

    /** Una configuracion o un placement del catalogo (id, width, height, topPadding) leido de JSON. */
    public static class AdvertisementPlacement extends AdConfig {

        public AdvertisementPlacement(JSONObject o) {
            id = o.optString("id");
            width = o.optInt("width");
            height = o.optInt("height");
            topPadding = o.optInt("topPadding");
            posicion = o.optString("posicion");
            adType = o.optInt("adType");
            url = o.isNull("url") ? null : o.optString("url");
            tiempo = o.optInt("tiempo");
            intervalo = o.optInt("intervalo");
            animacion = o.optInt("animacion");
            siempreVisible = o.optInt("siempreVisible") == 1;
            adBrowseOut = o.optInt("adBrowseOut");
            adShowAlways = o.optInt("adShowAlways") == 1;
            autoRefresh = o.optInt("autoRefresh") == 1;
            arrNexusIndex = textos(o.optJSONArray("arrNexusIndex"));
            setArrTopPadding(textos(o.optJSONArray("arrTopPadding")));
            json = o.toString();
        }
    }
}
