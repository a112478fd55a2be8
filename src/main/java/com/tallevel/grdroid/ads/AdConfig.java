package com.tallevel.grdroid.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallevel.grdroid.R;
import com.tallevel.grdroid.utilerias.Screen;
import com.tallevel.grdroid.utilerias.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuracion de un espacio de anuncio, por posicion ("splash", "portadas"...). adType 1 es la
 * red Nexus (palabras clave arrNexusIndex y los placements que el catalogo les da); otro tipo es
 * la pagina web en url, cuyo tamano en dp es el de este Placement. Tras cerrarlo (timestamp) no se
 * muestra en intervalo minutos, salvo adShowAlways.
 */
public class AdConfig extends Placement {

    private static final String TAG_INDICADOR = "indicadorAnuncio";

    protected String posicion;
    protected int adType;
    protected String url;
    protected int tiempo;
    protected int intervalo;
    protected int animacion;
    protected boolean siempreVisible;
    protected int adBrowseOut;
    protected boolean adShowAlways;
    protected boolean autoRefresh;
    protected String[] arrNexusIndex;
    protected int[] arrTopPadding;
    protected List<Placement> arrPlacements = new ArrayList<>();
    protected long timestamp;
    protected String json;
    private boolean openExBrowser;
    private boolean useRandomDelay;
    private boolean useAllWidth;

    public String getPosicion() {
        return posicion;
    }

    public void setPosicion(String posicion) {
        this.posicion = posicion;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public String getUrl() {
        return url;
    }

    public int getTiempo() {
        return tiempo;
    }

    public int getAnimacion() {
        return animacion;
    }

    public void setAnimacion(int animacion) {
        this.animacion = animacion;
    }

    public boolean isSiempreVisible() {
        return siempreVisible;
    }

    public int getAdBrowseOut() {
        return adBrowseOut;
    }

    public void setAdBrowseOut(int adBrowseOut) {
        this.adBrowseOut = adBrowseOut;
    }

    public boolean getAdShowAlways() {
        return adShowAlways;
    }

    public void setAdShowAlways(boolean adShowAlways) {
        this.adShowAlways = adShowAlways;
    }

    public boolean getAutoRefresh() {
        return autoRefresh;
    }

    public String[] getArrNexusIndex() {
        return arrNexusIndex;
    }

    public void setArrNexusIndex(String[] arrNexusIndex) {
        this.arrNexusIndex = arrNexusIndex;
    }

    public int[] getArrTopPadding() {
        return arrTopPadding;
    }

    public void setArrTopPadding(int[] arrTopPadding) {
        this.arrTopPadding = arrTopPadding;
    }

    /** Los valores no numericos se omiten. */
    public void setArrTopPadding(String[] valores) {
        List<Integer> lst = new ArrayList<>();
        if (valores != null)
            for (String v : valores) if (Utilities.INSTANCE.isNumeric(v)) lst.add(Integer.parseInt(v.trim()));
        arrTopPadding = new int[lst.size()];
        for (int i = 0; i < arrTopPadding.length; i++) arrTopPadding[i] = lst.get(i);
    }

    public List<Placement> getArrPlacements() {
        return arrPlacements;
    }

    public void setArrPlacements(List<Placement> arrPlacements) {
        this.arrPlacements = arrPlacements != null ? arrPlacements : new ArrayList<>();
    }

    public boolean getOpenExBrowser() {
        return openExBrowser;
    }

    public void setOpenExBrowser(boolean openExBrowser) {
        this.openExBrowser = openExBrowser;
    }

    public boolean getUseRandomDelay() {
        return useRandomDelay;
    }

    public void setUseRandomDelay(boolean useRandomDelay) {
        this.useRandomDelay = useRandomDelay;
    }

    public boolean getUseAllWidth() {
        return useAllWidth;
    }

    public void setUseAllWidth(boolean useAllWidth) {
        this.useAllWidth = useAllWidth;
    }

    /** El placement mas ancho que cabe en el ancho de la pantalla (dp), o null. */
    public Placement getPlacement(Context ctx) {
        float anchoDp = Screen.getWidth(ctx) / Screen.getDensidad(ctx);
        Placement elegido = null;
        for (Placement p : arrPlacements)
            if (p.width <= anchoDp && (elegido == null || p.width > elegido.width)) elegido = p;
        return elegido;
    }

    public boolean hasPlacements() {
        return !arrPlacements.isEmpty();
    }

    /**
     * Nexus necesita un placement para la pantalla y el anuncio web una url; ademas no debe
     * haberse cerrado en los ultimos intervalo minutos, salvo adShowAlways.
     */
    public boolean shouldShowAd(Placement placement, boolean nexus) {
        if (nexus ? placement == null : Utilities.isNullorEmpty(url)) return false;
        return adShowAlways || System.currentTimeMillis() - timestamp >= intervalo * 60000L;
    }

    /** El alto en px del anuncio web, para reservar su espacio antes de que cargue. */
    public int getAdContainerHeight(Context ctx) {
        return (int) (height * Screen.getDensidad(ctx));
    }

    /**
     * Marca el contenedor con la leyenda de publicidad cuando el anuncio es de la red Nexus (type
     * 1); las paginas web de anuncios llevan la suya. Quita la marca anterior del contenedor.
     */
    public static void attachIndicator(int type, ViewGroup container, AdConfig adc) {
        if (container == null) return;
        View previa = container.findViewWithTag(TAG_INDICADOR);
        if (previa != null) ((ViewGroup) previa.getParent()).removeView(previa);
        if (type != 1) return;
        TextView indicador = new TextView(container.getContext());
        indicador.setTag(TAG_INDICADOR);
        indicador.setText(R.string.ads_indicador);
        indicador.setTextSize(10);
        indicador.setTextColor(Color.WHITE);
        indicador.setBackgroundColor(0x99000000);
        indicador.setPadding(6, 2, 6, 2);
        container.addView(indicador);
    }
}
