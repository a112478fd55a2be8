/*
 * Holds the closure configuration as nullable strings, numbers and lists included, so each reader
 * parses its own value and handles null itself.
 */
package com.tallevel.grdroid.cierre

/**
 * The config values the library needs (splash/ConfigDownloader builds it with
 * Config.getParamsFromDB or getParamsFromValues and hands it to GRDroid.setConfigParams).
 */
class ConfigParams {
    var categoryCx: String? = null
    /**
     * CierreApp.validarSiCaduco reads this as minutes through Utilities.coarseInt with 30 as the
     * fallback; "45" means revalidating after 2,700,000 ms.
     */
    var cierre_refresh_time: String? = null
    var cx_load_ads: String? = null
    var datePubCx: String? = null
    var descriptionCx: String? = null
    var entitlementsPubId: String? = null
    var idfpCx: String? = null
    var imageCx: String? = null
    var infoSwG: String? = null
    var productIdsSwg: String? = null
    var productIdsTrialSwg: String? = null
    var publicServiceAds: String? = null
    var retryGrid: String? = null
    var tiempoTrial: String? = null
    /**
     * CierreApp.validarAcceso uses this instead of urlValidaAccesoGPS whenever a purchase ticket
     * is stored; a null or empty chosen url skips validation.
     */
    var urlAccesoInapp: String? = null
    var urlAccesoOpciones: String? = null
    /**
     * SwGHelper.signIn opens this page in the paywall dialog; null or empty only logs an error.
     */
    var urlAccesoSwg: String? = null
    var urlAmResultado: String? = null
    var urlAppExperience: String? = null
    var urlAsociaFBSlotPrincipal: String? = null
    var urlEntitlements: String? = null
    var urlEsquema: String? = null
    var urlGrid: String? = null
    var urlInfostats3: String? = null
    var urlLinkTokenSwg: String? = null
    var urlLogRequest: String? = null
    var urlOptMember: String? = null
    var urlQuitarSesion: String? = null
    var urlReasignaReg: String? = null
    var urlRegistroCompra: String? = null
    var urlSavePurchaseSwg: String? = null
    var urlSaveUserData: String? = null
    var urlServicios: String? = null
    var urlTransformer: String? = null
    var urlValidaAccesoGPS: String? = null
    var urlXmlEspecial: String? = null
    /**
     * Comma-separated app versions compared trimmed, so "3.1, 3.2" matches version 3.2.
     */
    var versionsSwG: String? = null
    var idTicket: String? = null
}
