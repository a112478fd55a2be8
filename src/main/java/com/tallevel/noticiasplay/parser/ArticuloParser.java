/*
 * Turns a section feed, or a single-note JSON response, into article objects. In single-note mode,
 * parse fills the given Articulo directly. In section mode it copies infostats and header values
 * into the caller's objects, replaces the ad configs and appends the built elements to the
 * caller's list. Each element goes through build, which picks the subclass from "tipo", and then
 * through fill, which sets the shared fields and then the subclass fields; riel children and
 * related notes go back through the same path. The helpers turn nested objects into GrVideo,
 * HubInfo and media elements, with missing values as null, 0 or 1.
 */
package com.tallevel.noticiasplay.parser;

import android.content.Context;

import com.tallevel.grdroid.ads.AdConfigParser;
import com.tallevel.grdroid.log.Log;
import com.tallevel.grdroid.net.JsonDownloader;
import com.tallevel.noticiasplay.objects.Anuncio;
import com.tallevel.noticiasplay.objects.Articulo;
import com.tallevel.noticiasplay.objects.ArticuloBase;
import com.tallevel.noticiasplay.objects.ArticuloHeader;
import com.tallevel.noticiasplay.objects.ArticuloOpinion;
import com.tallevel.noticiasplay.objects.ArticuloPersonalize;
import com.tallevel.noticiasplay.objects.ArticuloRel;
import com.tallevel.noticiasplay.objects.ArticuloRiel;
import com.tallevel.noticiasplay.objects.ArticuloVideo;
import com.tallevel.noticiasplay.objects.ArticuloWeb;
import com.tallevel.noticiasplay.objects.Foto;
import com.tallevel.noticiasplay.objects.Galeria;
import com.tallevel.noticiasplay.objects.GrVideo;
import com.tallevel.noticiasplay.objects.Header;
import com.tallevel.noticiasplay.objects.HubInfo;
import com.tallevel.noticiasplay.objects.IncludeRS;
import com.tallevel.noticiasplay.objects.Infostats3;
import com.tallevel.noticiasplay.objects.MediaElement;
import com.tallevel.noticiasplay.objects.VideoLight;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Parser del feed de una seccion:
 * {"infostats":{is3idmod,is3idfp,is3fechapub}, "header":{nombre,urlc,bkgUrl,logoUrl,descripcion},
 *  "elementos":[elemento...]}.
 * Un elemento lleva "tipo" (ver ArticuloBase.createArticle) y los campos de la tabla Noticias
 * (id, idproducto, titulo, contenido, imagen, sharePath, urlc...), mas "hub", "programa",
 * "video", "fotos", "prime", "includers", "relacionados" y, en un riel, sus "elementos".
 * Con el constructor de un Articulo, la respuesta es un solo elemento que llena ese Articulo.
 * Los elementos de tipo desconocido se omiten. "anuncios" (arreglo de configuraciones de anuncios
 * de la seccion, como las de AdConfigParser) reemplaza el contenido de adConfigs.
 */
@SuppressWarnings("unchecked")
public class ArticuloParser extends JsonDownloader.JsonParser {

    private static final String TAG = "ArticuloParser";

    /**
     * Every output target comes from the caller and is filled in place. Any of infostats, header
     * and adConfigs may be null, and that part of the feed is then skipped.
     */
    private final Infostats3 infostats;
    private final List<ArticuloBase> lstArticulos;
    private final Header header;
    private final int idPortada;
    private final Articulo articulo;
    private final List adConfigs;

    public ArticuloParser(Context ctx, Infostats3 infostats, List lstArticulos,
                          Header header, List adConfigs, int idPortada) {
        this.adConfigs = adConfigs;
        this.infostats = infostats;
        // A null list is replaced by a private one, so the results can then be read only through
        // getLstArticulos.
        this.lstArticulos = lstArticulos != null ? lstArticulos : new ArrayList<>();
        this.header = header;
        this.idPortada = idPortada;
        this.articulo = null;
    }

    public ArticuloParser(Context ctx, Infostats3 infostats, List lstArticulos,
                          Header header, List adConfigs) {
        this(ctx, infostats, lstArticulos, header, adConfigs, 0);
    }

    public ArticuloParser(Context ctx, Articulo articulo) {
        // Single-note mode: because articulo is set, parse skips every other target, so infostats,
        // header and adConfigs stay null.
        this.infostats = null;
        this.lstArticulos = new ArrayList<>();
        this.header = null;
        this.idPortada = 0;
        this.articulo = articulo;
        this.adConfigs = null;
    }

    public List<ArticuloBase> getLstArticulos() {
        return lstArticulos;
    }

    @Override
    public boolean parse(JSONObject json, Map<String, Object> downloadData) {
        // A null response reports failure and changes nothing.
        if (json == null) return false;
        if (articulo != null) {
            // The whole response is treated as the one element, and the result is true whatever
            // fields are present; the section-level blocks are not read.
            fill(articulo, json);
            return true;
        }
        // These blocks are copied before "elementos" is checked, so a response without elements
        // still updates infostats, header and ads but returns false.
        JSONObject o = json.optJSONObject("infostats");
        if (o != null && infostats != null) {
            // optString without a fallback gives an empty string rather than null for a missing
            // key, unlike the str helper used for elements.
            infostats.setIdMod(o.optString("is3idmod"));
            infostats.setIdFp(o.optString("is3idfp"));
            infostats.setFechaPub(o.optString("is3fechapub"));
        }
        o = json.optJSONObject("header");
        if (o != null && header != null) {
            header.setName(o.optString("nombre"));
            header.setUrlCanonica(o.optString("urlc"));
            header.setBkgUrl(o.optString("bkgUrl"));
            header.setLogoUrl(o.optString("logoUrl"));
            header.setDescription(o.optString("descripcion"));
        }
        JSONArray anuncios = json.optJSONArray("anuncios");
        if (anuncios != null && adConfigs != null) {
            // The old configs are cleared only when the feed has an "anuncios" array; without one,
            // the previous list is kept.
            adConfigs.clear();
            // AdConfigParser.parse takes a JSONObject here, so the array is wrapped under the key
            // "array".
            new AdConfigParser(adConfigs).parse(new JSONObject(Collections.singletonMap("array", anuncios)));
        }
        JSONArray elementos = json.optJSONArray("elementos");
        if (elementos == null) return false;
        // Elements are appended to what the list already held, so reusing one list across parses
        // accumulates them, and the logged count is the list's total.
        lstArticulos.addAll(buildList(elementos));
        Log.d(TAG, "parse() idPortada: " + idPortada + " elementos: " + lstArticulos.size());
        return true;
    }

    static List<ArticuloBase> buildList(JSONArray a) {
        List<ArticuloBase> lst = new ArrayList<>();
        // Entries that are not objects, and elements that build rejects, are dropped, so the
        // result can be shorter than the array: an array holding one known element, the number 5
        // and an element with an unknown tipo gives a one-item list.
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            ArticuloBase art = o != null ? build(o) : null;
            if (art != null) lst.add(art);
        }
        return lst;
    }

    /**
     * null si el elemento no trae un tipo conocido.
     */
    static ArticuloBase build(JSONObject o) {
        // A missing "tipo" is read as 0 and passed to createArticle like any other number.
        ArticuloBase a = ArticuloBase.createArticle(o.optInt("tipo"));
        if (a != null) fill(a, o);
        return a;
    }

    private static String str(JSONObject o, String key) {
        // isNull is true both for a missing key and for JSON null, so both give null. Other values
        // come back as text, so the number 12 gives "12".
        return o.isNull(key) ? null : o.optString(key, null);
    }

    private static void fill(ArticuloBase a, JSONObject o) {
        // tipo is overwritten only when it is present, so an Articulo made by the caller keeps its
        // own type if the response has none.
        if (o.has("tipo")) a.setTipo(o.optInt("tipo"));
        a.setId(o.optInt("id"));
        a.setIdProducto(o.optInt("idproducto"));
        a.setLibre(o.optInt("libre"));
        a.setLibreReg(o.optInt("libreReg"));
        a.setTitulo(str(o, "titulo"));
        // The detail title falls back to titulo only when "tituloNota" is absent; a tituloNota of
        // JSON null gives null. titulo must be set before this line for the fallback to work.
        a.setTituloDetalle(o.has("tituloNota") ? str(o, "tituloNota") : a.getTitulo());
        a.setResumen(str(o, "resumen"));
        a.setCategoria(str(o, "categoria"));
        a.setFechaPub(str(o, "fechaPub"));
        a.setUrlCanonica(str(o, "urlc"));
        a.setCxSiteIndex(o.optInt("siteIndex"));
        a.setTipoFormato(str(o, "tipoFormato"));
        a.setImagenUrl(str(o, "imagen"));
        a.setInfostatsIdfp(str(o, "is3idfp"));
        a.setInfostatsFechapub(str(o, "is3fechapub"));
        a.setTipowss(str(o, "sharePath"));
        a.setIt(str(o, "it"));
        a.setTotalComentarios(str(o, "totalComentarios"));
        a.setTotalFotogalerias(o.optInt("totalFotogalerias"));
        a.setTotalVideos(o.optInt("totalVideos"));
        a.setAutor(str(o, "autor"));
        a.setCiudad(str(o, "ciudad"));
        a.setFechaHora(str(o, "fechaHora"));
        a.setTexto(str(o, "contenido"));
        a.setMp3Url(str(o, "mp3"));
        a.setMp3SharePath(str(o, "mp3Tipowss"));
        a.setIdPlaza(o.optInt("idplaza"));
        a.setTipoElemento(o.optInt("tipoelemento"));
        a.setUrlArticulo(str(o, "urlArticulo"));
        a.setWidgetId(str(o, "widgetId"));
        // programa and hub are always assigned: a missing programa gives a null GrVideo, while a
        // missing hub still gives a HubInfo (see buildHub).
        a.setGrVideo(buildGrVideo(o.optJSONObject("programa")));
        a.setHubInfo(buildHub(o.optJSONObject("hub")));
        JSONArray arr = o.optJSONArray("prime");
        // Without a "prime" array, prime is left as it was rather than cleared.
        if (arr != null) a.setPrime(buildPrime(arr));

        // Only one branch below runs, the first whose instanceof matches, so a subclass of an
        // earlier type gets only that earlier type's fields.
        if (a instanceof Articulo) {
            Articulo art = (Articulo) a;
            arr = o.optJSONArray("includers");
            if (arr != null) {
                List<IncludeRS> lst = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject j = arr.optJSONObject(i);
                    // Entries that are not objects are skipped, so each index comes from its
                    // object's own "index" and not from its place in the array.
                    if (j == null) continue;
                    IncludeRS inc = new IncludeRS();
                    inc.setIndex(j.optInt("index"));
                    inc.setHtml(str(j, "html"));
                    inc.setDominio(str(j, "dominio"));
                    lst.add(inc);
                }
                art.setLstIncludeRS(lst);
            }
            arr = o.optJSONArray("relacionados");
            if (arr != null) {
                List<ArticuloRel> lst = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject j = arr.optJSONObject(i);
                    if (j == null) continue;
                    ArticuloRel rel = new ArticuloRel();
                    // Each related note gets the shared fields first, and then url and hora are
                    // set over them, so the urlArticulo from fill is replaced by "url", or by null
                    // when "url" is absent.
                    fill(rel, j);
                    rel.setUrlArticulo(str(j, "url"));
                    rel.setHoraPub(str(j, "hora"));
                    lst.add(rel);
                }
                art.setArticulosRelacionadosList(lst);
            }
        } else if (a instanceof ArticuloOpinion) {
            ArticuloOpinion op = (ArticuloOpinion) a;
            op.setFeedUrl(str(o, "url"));
            op.setOrigen(str(o, "origen"));
        } else if (a instanceof ArticuloVideo) {
            ArticuloVideo v = (ArticuloVideo) a;
            v.setVideoUrl(str(o, "videoUrl"));
            v.setTipoVideo(o.optInt("tipoVideo"));
            v.setProviderIdVideo(str(o, "providerIdVideo"));
            v.setDiscoverUrl(str(o, "discoverUrl"));
            v.setRecommendationId(str(o, "recommendationId"));
        } else if (a instanceof Galeria) {
            arr = o.optJSONArray("fotos");
            if (arr != null) {
                // The array keeps the JSON length: an entry that is not an object still becomes an
                // empty Foto, because buildMedia returns the bare element for null. The cast holds
                // because create(8) returns a Foto.
                Foto[] fotos = new Foto[arr.length()];
                for (int i = 0; i < fotos.length; i++) {
                    fotos[i] = (Foto) buildMedia(arr.optJSONObject(i), 8);
                }
                ((Galeria) a).setFotos(fotos);
            }
        } else if (a instanceof ArticuloWeb) {
            ((ArticuloWeb) a).setClickUrl(str(o, "url"));
        } else if (a instanceof Anuncio) {
            Anuncio an = (Anuncio) a;
            an.setUrl(str(o, "url"));
            // Only an isOas of 1 marks a promo; a missing value reads as 0.
            an.setPromo(o.optInt("isOas") == 1);
        } else if (a instanceof ArticuloHeader) {
            ArticuloHeader h = (ArticuloHeader) a;
            h.setHeaderUrl(str(o, "headerUrl"));
            h.setLogoUrl(str(o, "logoUrl"));
        } else if (a instanceof ArticuloRiel) {
            ArticuloRiel r = (ArticuloRiel) a;
            // "urlc" is read here a second time, after the shared part has already put it into
            // urlCanonica.
            r.setCannonicalUrl(str(o, "urlc"));
            arr = o.optJSONArray("elementos");
            // Children go through buildList again, so rails can nest, and their unknown or
            // non-object children are dropped in the same way.
            if (arr != null) r.setChilds(buildList(arr));
        } else if (a instanceof ArticuloPersonalize) {
            ((ArticuloPersonalize) a).setUrl(str(o, "url"));
        }
    }

    private static GrVideo buildGrVideo(JSONObject o) {
        if (o == null) return null;
        // Missing numeric fields become 0, and a missing feedUrl becomes null.
        GrVideo g = new GrVideo(o.optInt("idPrograma"), o.optInt("idCatPrograma"), str(o, "feedUrl"));
        g.setIdCanal(o.optInt("idCanal"));
        g.setNombre(str(o, "nombre"));
        return g;
    }

    /**
     * Sin "hub" el elemento va en la posicion 0 con tamano 1 en todos los acomodos.
     */
    private static HubInfo buildHub(JSONObject o) {
        HubInfo h = new HubInfo();
        if (o == null) {
            h.setAllSizes(1);
            return h;
        }
        h.setContentType(o.optInt("contentType"));
        h.setPos(o.optInt("pos"));
        h.setPosA(o.optInt("posA"));
        h.setPosB(o.optInt("posB"));
        h.setPosC(o.optInt("posC"));
        h.setPosD(o.optInt("posD"));
        // Inside a hub, sizes default to 1 and positions to 0 when their keys are missing, so
        // {"pos":3} gives pos 3, posA to posD 0 and all four sizes 1.
        h.setSizeA(o.optInt("sizeA", 1));
        h.setSizeB(o.optInt("sizeB", 1));
        h.setSizeC(o.optInt("sizeC", 1));
        h.setSizeD(o.optInt("sizeD", 1));
        h.setStyleId(o.optInt("styleId"));
        h.setStyleName(str(o, "styleName"));
        h.setColor(str(o, "color"));
        h.setBorderColor(str(o, "borderColor"));
        h.setTextColor(str(o, "textColor"));
        // compact, regular and big fill the Size objects that HubInfo already holds; a missing
        // block leaves its Size untouched.
        size(h.getCompactSize(), o.optJSONObject("compact"));
        size(h.getRegularSize(), o.optJSONObject("regular"));
        size(h.getBigSize(), o.optJSONObject("big"));
        return h;
    }

    private static void size(HubInfo.Size s, JSONObject o) {
        if (o == null) return;
        s.setWidth(o.optInt("width"));
        s.setHeight(o.optInt("height"));
    }

    private static List<MediaElement> buildPrime(JSONArray arr) {
        List<MediaElement> lst = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Each entry picks its own class from "mediaType": 8 gives a Foto, 2 gives a
            // VideoLight, and any other number gives a base MediaElement that keeps that number.
            if (o != null) lst.add(buildMedia(o, o.optInt("mediaType")));
        }
        return lst;
    }

    private static MediaElement buildMedia(JSONObject o, int mediaType) {
        MediaElement m = MediaElement.create(mediaType);
        // A null object still yields the typed element, with every field left null or 0.
        if (o == null) return m;
        m.setImageUrl(str(o, "imagen"));
        m.setPie(str(o, "pie"));
        m.setIt(str(o, "it"));
        // Only photos and videos get extra fields; a base element keeps just imagen, pie and it.
        if (m instanceof Foto) {
            ((Foto) m).setTipowss(str(o, "sharePath"));
        } else if (m instanceof VideoLight) {
            VideoLight v = (VideoLight) m;
            v.setIdVideo(o.optInt("id"));
            v.setTitulo(str(o, "titulo"));
            v.setResumen(str(o, "resumen"));
            v.setVideoUrl(str(o, "videoUrl"));
            v.setTipoVideo(o.optInt("tipoVideo"));
            v.setProviderIdVideo(str(o, "providerIdVideo"));
            v.setDiscoverUrl(str(o, "discoverUrl"));
            v.setSharePath(str(o, "sharePath"));
            v.setInfostatsIdfp(str(o, "is3idfp"));
            v.setInfostatsFechapub(str(o, "is3fechapub"));
            v.setUrlCanonica(str(o, "urlc"));
            // The video's program comes from the prime entry's own "programa", separately from the
            // note's program.
            v.setGrVideo(buildGrVideo(o.optJSONObject("programa")));
        }
        return m;
    }
}
