package com.tallevel.grdroid.ads;

/**
 * Avisos de un anuncio web: su pagina llego (onADSuccess) y su tamano cambio (refreshView).
 */
public interface ADListener {

    void onADSuccess(BaseAdvertisement advert);

    void refreshView(BaseAdvertisement advert);
}
