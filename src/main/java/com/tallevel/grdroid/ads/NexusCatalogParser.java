/*
 * Reads the Nexus catalog JSON into lists and a builder owned by the caller: parse appends the
 * checksum, then adds one keyword entry per catalog object and one placement per placement object.
 * Results come out only through the constructor arguments, and parse returns true on every input.
 * The AdvertisementNexus nested here is the keyword entry, not the banner view.
 */
package com.tallevel.grdroid.ads;

import com.tallevel.grdroid.parsers.JSONParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * El catalogo Nexus: {"checksum", "catalogo": [{keyword, tipo, skin, default (0/1),
 * placements: [ids]}], "placements": [{id, width, height, topPadding}]}. Un catalogo sin cambios
 * desde el checksum enviado llega sin placements.
 */
public class NexusCatalogParser extends JSONParser {

    private final List<AdvertisementNexus> catalogo;
    private final List<AdConfigParser.AdvertisementPlacement> placements;
    private final StringBuilder checksum;

    public NexusCatalogParser(List<AdvertisementNexus> catalogo,
                              List<AdConfigParser.AdvertisementPlacement> placements, StringBuilder checksum) {
        this.catalogo = catalogo;
        this.placements = placements;
        this.checksum = checksum;
    }

    @Override
    public boolean parse(JSONObject json) {
        // A missing checksum appends "", and a reused builder gets the new checksum added after
        // the old text.
        checksum.append(json.optString("checksum"));
        JSONArray arr = json.optJSONArray("catalogo");
        // A missing array leaves the list untouched, and entries that are not objects are skipped.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) catalogo.add(new AdvertisementNexus(o));
        }
        arr = json.optJSONArray("placements");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) placements.add(new AdConfigParser.AdvertisementPlacement(o));
        }
        return true;
    }

    public static class AdvertisementNexus extends Keyword {

        public AdvertisementNexus(JSONObject o) {
            keyword = o.optString("keyword");
            tipo = o.optString("tipo");
            skin = o.optInt("skin");
            porDefecto = o.optInt("default") == 1;
            // A missing placements array gives an empty array, not null.
            placements = AdConfigParser.textos(o.optJSONArray("placements"));
        }
    }
}
