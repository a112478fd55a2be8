/*
 * Plain holder of settings. Most values are public fields set and read directly, and three private
 * ones go through accessors. NewspaperVideoPlayer reads urlNewsletter, and a null or empty value
 * turns the newsletter offer off.
 */
package com.tallevel.grdroid.objects;

/** Settings the video screens (media.BaseMediaActivity) get from the app. */
public class MediaConfigs {
    public boolean shareEnabled;
    public int discoverBehavior;
    public String playerCode;
    public String playerDomain;
    public String urlNewsletter;
    public String grid;
    public String shareText;
    public String appName;
    public String idApp;
    public String appVersion;
    public String nombreCuenta;
    public String urlConcentradora;
    public String urlAppDownload;
    public String urlWebsite;
    public String externalStoragePath;
    /**
     * Held as a String, not a number.
     */
    public String timeoutMillis;
    public String transformerUrl;
    private String idSuscriptor;
    private String is3Modulo;
    private String is3ModuloError;

    public String getIdSuscriptor() {
        return idSuscriptor;
    }

    public void setIdSuscriptor(String idSuscriptor) {
        this.idSuscriptor = idSuscriptor;
    }

    /**
     * Returns the String itself, which is null until set3Modulo is called.
     */
    public String is3Modulo() {
        return is3Modulo;
    }

    public void set3Modulo(String is3Modulo) {
        this.is3Modulo = is3Modulo;
    }

    /**
     * Returns the String itself, which is null until set3ModuloError is called.
     */
    public String is3ModuloError() {
        return is3ModuloError;
    }

    public void set3ModuloError(String is3ModuloError) {
        this.is3ModuloError = is3ModuloError;
    }
}
