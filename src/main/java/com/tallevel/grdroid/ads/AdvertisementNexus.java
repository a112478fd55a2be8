/*
 * Wraps a Nexus BannerAdView in a FrameLayout. The constructor resolves the placement for the
 * screen, puts the banner below a strip buttonOverlap px high that holds the close button, and
 * posts cargar to the main looper. cargar either requests the ad with the placement's id and dp
 * size or reports a failure; the SDK then calls back onAdLoaded or fallo. destroyNexus sets
 * destruido, and from then on pending loads and late callbacks return without doing anything.
 * getAdHeight tells a container how much height to reserve.
 */
package com.tallevel.grdroid.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.appnexus.opensdk.AdListener;
import com.appnexus.opensdk.BannerAdView;
import com.tallevel.grdroid.log.Log;
import com.tallevel.grdroid.utilerias.Screen;

import java.util.Random;

/**
 * Espacio de la red Nexus: el banner del SDK con el placement que toca a la pantalla
 * (AdConfig.getPlacement) y, si hay closeListener, un boton de cerrar en una franja de
 * buttonOverlap px sobre el banner. Pide el anuncio en cuanto se crea (o tras un retraso al azar
 * con useRandomDelay); el listener decide que hacer con el contenedor.
 */
public class AdvertisementNexus extends FrameLayout {

    private static final String TAG = "AdvertisementNexus";
    private static final int BOTON_DP = 24;
    /**
     * Refresh period in ms when autoRefresh is on; 0 turns the SDK's auto refresh off.
     */
    private static final int REFRESCO_MS = 30000;
    /**
     * nextInt(1500) gives a delay from 0 to 1499 ms.
     */
    private static final int RETRASO_MAX_MS = 1500;
    /**
     * Static, so it is shared by all instances; it only turns on the debug log in cargar.
     */
    private static boolean debugMode;

    private final AdConfig adc;
    private final Placement placement;
    private final BannerAdView banner;
    private final ImageView cerrar;
    private final int buttonOverlap;
    private AdvertisementListener listener;
    private boolean destruido;

    public interface AdvertisementListener {
        /**
         * The default body lets an implementation supply only onAdFailed.
         */
        default void onAdLoaded(AdvertisementNexus advertisementNexus) { }

        void onAdFailed();
    }

    public static AdvertisementNexus getInstance(Context ctx, AdConfig adc) {
        // Without an explicit value, auto refresh follows the configuration.
        return getInstance(ctx, adc, adc.getAutoRefresh());
    }

    public static AdvertisementNexus getInstance(Context ctx, AdConfig adc, boolean autoRefresh) {
        return new AdvertisementNexus(ctx, adc, autoRefresh);
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Libera y quita los anuncios Nexus del contenedor. */
    public static void destroyNexus(ViewGroup container) {
        if (container == null) return;
        // Walks backwards, so removeViewAt does not shift the children that are still to be
        // visited.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View v = container.getChildAt(i);
            if (v instanceof AdvertisementNexus) {
                ((AdvertisementNexus) v).destruido = true;
                ((AdvertisementNexus) v).banner.activityOnDestroy();
                container.removeViewAt(i);
            }
        }
    }

    private AdvertisementNexus(Context ctx, AdConfig adc, boolean autoRefresh) {
        super(ctx);
        this.adc = adc;
        placement = adc.getPlacement(ctx);
        // At density 2.0 the strip is 24 × 2 = 48 px.
        buttonOverlap = (int) (BOTON_DP * Screen.getDensidad(ctx));
        cerrar = new ImageView(ctx);
        cerrar.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        cerrar.setTag("cerrar");
        cerrar.setVisibility(GONE);
        banner = new BannerAdView(ctx);
        banner.setAutoRefreshInterval(autoRefresh ? REFRESCO_MS : 0);
        banner.setOpensNativeBrowser(adc.getOpenExBrowser());
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(BannerAdView view) {
                if (destruido) return;
                // The close button shows only if setCloseListener gave it a non-null listener
                // before the ad loaded.
                if (cerrar.hasOnClickListeners()) cerrar.setVisibility(VISIBLE);
                // Any non-zero animacion gives the same 300 ms fade-in.
                if (AdvertisementNexus.this.adc.getAnimacion() != 0) {
                    AlphaAnimation entrada = new AlphaAnimation(0f, 1f);
                    entrada.setDuration(300);
                    startAnimation(entrada);
                }
                if (listener != null) listener.onAdLoaded(AdvertisementNexus.this);
            }

            @Override
            public void onAdRequestFailed(BannerAdView view) {
                fallo();
            }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The top margin leaves the strip above the banner free for the square close button at the
        // top end.
        lp.topMargin = buttonOverlap;
        addView(banner, lp);
        addView(cerrar, new LayoutParams(buttonOverlap, buttonOverlap, Gravity.TOP | Gravity.END));
        long retraso = adc.getUseRandomDelay() ? new Random().nextInt(RETRASO_MAX_MS) : 0;
        // Posted even with no delay, so when created on the main thread cargar runs after
        // getInstance returns and the caller has time to set the listener.
        new Handler(Looper.getMainLooper()).postDelayed(this::cargar, retraso);
    }

    private void cargar() {
        if (destruido) return;
        if (debugMode) Log.d(TAG, "cargar() " + adc.getPosicion() + " placement: " + (placement != null ? placement.getId() : null));
        // With no placement for this screen no request is made, and the listener is told of a
        // failure.
        if (placement == null) {
            fallo();
        } else {
            banner.setPlacementID(placement.getId());
            // The ad size is taken from the placement's dp width and height.
            banner.setAdSize(placement.getWidth(), placement.getHeight());
            banner.loadAd();
        }
    }

    private void fallo() {
        if (destruido) return;
        Log.w(TAG, "Sin anuncio para " + adc.getPosicion());
        if (listener != null) listener.onAdFailed();
    }

    public void setAdvertisementListener(AdvertisementListener listener) {
        this.listener = listener;
    }

    public void setCloseListener(OnClickListener listener) {
        cerrar.setOnClickListener(listener);
    }

    public int getButtonOverlap() {
        return buttonOverlap;
    }

    /**
     * Alto en px para un ancho de contenedor: el del placement (dp), o proporcional al ancho con
     * useAllWidth; mas la franja del boton. 0 sin placement.
     */
    public int getAdHeight(int width) {
        if (placement == null) return 0;
        // With useAllWidth, a width of 1080 and a 320×50 placement give 1080 × 50 / 320 = 168
        // (integer division), plus 48 at density 2, for 216; otherwise it is 50 × 2 + 48 = 148.
        int alto = adc.getUseAllWidth() && width > 0 && placement.getWidth() > 0
                ? width * placement.getHeight() / placement.getWidth()
                : (int) (placement.getHeight() * Screen.getDensidad(getContext()));
        return alto + buttonOverlap;
    }
}
