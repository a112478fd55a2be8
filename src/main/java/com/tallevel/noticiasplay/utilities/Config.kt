/*
 * Collects the string keys under which app settings are stored, and turns stored settings into a
 * ConfigParams object. Each constant is only a key. getParamsFromDB looks up 37 of them one by one
 * through DataBaseManager.getConfig. getParamsFromValues walks a list of name/value rows and
 * routes each row to a field by its position in a local key array. Both builders fill the same 37
 * ConfigParams fields, but only the database path falls back to the packaged url_wsgrid string
 * resource when the grid URL is null or empty. The object holds no state beyond these constants,
 * so the two builders can be called in any order.
 */
package com.tallevel.noticiasplay.utilities

import android.content.ContentValues
import android.content.Context
import com.tallevel.grdroid.cierre.ConfigParams
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.database.DataBaseManager

/**
 * A singleton that holds only constants. A plain val is read through the object at run time, while
 * a const val is inlined at each use site. Either works as a lookup key, but only the const ones
 * can appear in annotations or other constant expressions.
 */
object Config {
    /**
     * Holds the same string as URL_TRANSFORMER below, so both names address one stored entry; the
     * two builders read it through URL_TRANSFORMER.
     */
    val PATH_IMG_TRANSFORMER = "path_imgTransformer"
    val URL_EMERGENCIAS = "url_telemerg"
    val URL_PLAYSTORE = "path_androidMarket"
    val URL_AMAZONSTORE = "path_amazonMarket"
    val URL_BBSTORE = "path_bb10Market"
    val URL_SECCIONES_TR = "path_secciones_tr"
    val URL_SECCIONES_VIDEO = "path_secciones_video"
    val URL_SECCIONES_PARA_TI = "url_secciones_para_ti"
    val URL_PLAYLIST = "url_playlist"
    val URL_AVISOS_ICON = "url_avisos_icon"
    val URL_PLAYLIST_ICON = "url_playlist_icon"
    val URL_PRIVACIDAD = "url_privacidad"
    val URL_DEPENDENCIAS_OPENSOURCE = "url_opensource"
    const val URL_WS_ARTICULOS = "url_ws_articulos"
    const val URL_WS_LIGA_UNIVERSAL = "url_ws_liga_universal"
    val URL_FOTOTIENDA_LMR = "url_tvfototienda_lmr"
    val URL_APPTOUR = "url_apptour"
    val URL_ADCONFIG = "url_anuncios"
    const val URL_WS_ADS = "url_ws_ads"
    const val ENABLE_WS_ADS = "enable_ws_ads"
    val URL_WRAPPER_INCLUDES = "url_wrapper_includes"
    const val ENABLE_WRAPPER_INCLUDES = "enable_wrapper_includes"
    val AD_SPLASH = "splash"
    val AD_FLIP = "flip"
    val AD_IMPRESA_PORTADA = "impresaportada"
    val AD_EMEGERGENTE = "emergente"
    val AD_PORTADAS = "portadas"
    val AD_ARCO = "arco"
    const val AD_ARTICULOS = "articulos"
    const val AD_ARTICULO_INCLUDE = "adinclude"
    const val AD_IMPRESA = "impresa"
    const val AD_PADDING_TOP = "ad_padding_top"
    const val AD_PADDING_BOTTOM = "ad_padding_bottom"
    val AD_USE_LEGACY = "ad_use_legacy"
    const val AD_OPEN_EX_BROWSER = "ad_open_browser"
    val URL_ADS_CATALOG = "url_ads_catalog"
    val VAL_NEXUS_CATALOG_CHECKSUM = "nexusCatChecksum"
    const val VAL_IGNORE_DOMAINS = "ignore_domains"
    val CONFIGURA_PUBLICIDAD = "configura_publicidad"
    const val AD_TAG = "adtag"
    val VAL_DEBUG_MODE = "debugmode"
    val VAL_START_AS_DEBUG = "firstinstall"
    val URL_PN_WS = "url_pn_ws"
    val PN_CPA = "pn_cpa"
    val PN_ID_PLAZA = "pn_idplaza"
    val PN_ID_APP = "pn_idapp"
    val PN_RD = "pn_rd"
    val PN_CAN = "pn_can"
    val PN_CAPN = "pn_capn"
    val PN_HAPN = "pn_hapn"
    val PN_OAC = "pn_oac"
    val PN_SID = "pn_sid"
    val PN_GCM_REG_TOKEN = "pn_gcm_reg_token"
    val PN_CONFIGURATION = "pn_configuration"
    const val PN_ID_DISP = "pn_id_disp"
    val PN_ID_PUB = "pn_idpublicacion"
    val PN_SOUND = "pn_sound"
    val PN_VIBRATION = "pn_vibration"
    val PN_MSG_REGISTRY = "pn_registry"
    val VAL_DVC_MODEL = "dvc_model"
    val URL_REGLAMENTO = "url_reglamento"
    const val URL_WS_COMENTARIOS = "path_ws_comentarios"
    const val URL_WS_REG_COMENTARIOS = "path_ws_reg_comentarios"
    val VAL_TICKET = "TicketId"
    val VAL_LAST_OPEN = "lastopen"
    const val URL_IMPRESA = "path_edimpresa"
    val URL_IMPRESA_GRUPOS = "path_ei_grupos"
    val URL_CONCENTRADORA = "url_concentradora"
    val VAL_REFRESH_TIME = "refresh_time"
    val VAL_FULLDWNLD_TIMESTAMP = "fulldownload_timestamp"
    const val VAL_FONT_FLOOR = "font_floor"
    const val VAL_DETAIL_MAX_DEPTH_LEVEL = "detail_max_depth_level"
    val VAL_SPLASH_MIN_TIME = "splash_min_duration"
    val VAL_EI_FECHA_EDICION = "ei_fecha_edicion"
    val APP_VERSION = "app_version"
    const val URL_ANDROID_MARKET = "url_android_market"
    /**
     * Lookups go by the string value, not by the constant's name, so code that searches for this
     * entry must use "version".
     */
    const val VAL_ALERTAS = "version"
    const val MSG_UNICO = "mensaje_unico"
    const val MSG_TIMESTAMP = "mensaje_timestamp"
    val URL_INFOSTATS3 = "url_infostats3"
    const val CX_USERNAME = "CX_USER"
    const val CX_SITEGROUP_ID = "CX_SITEGROUP_ID"
    val CX_SITEGROUP_ID_GLOBAL = "CX_SITEGROUP_ID_GLOBAL"
    val CX_LOAD_SEGMENTS = "CX_LOAD_AD"
    const val CX_SITES_ID = "sitesid"
    val TSTAMP_INIT = "timestamp_init"
    val VAL_TIMEOUT = "timeout_ws"
    /**
     * Same string as ID_PORTADA_TR further down, so either constant reaches the same stored entry.
     */
    val VAL_ID_PORTADA_TR = "id_portada_tr"
    /**
     * Same string as ID_PORTADA_PLAY further down, so either constant reaches the same stored
     * entry.
     */
    const val VAL_ID_PORTADA_PLAY = "id_portada_play"
    const val VAL_EI_TIMESTAMP = "eitimestamp"
    val URL_STYLES = "url_styles"
    val VAL_STYLE_VERSION = "styles_version"
    val VAL_STYLE_LAST_VERSION = "style_last_version"
    val VAL_GPS_DAYS = "gps_daysenable"
    val VAL_GPS_MSJ = "gps_mensaje"
    val VAL_GPS_OK = "gps_ok"
    val VAL_GPS_CANCEL = "gps_cancel"
    val VAL_GPS_TIMEOUT = "gps_timeout"
    val VAL_GPS_STOP = "gps_stop_listener"
    val VAL_GPS_TIME = "gpstimestamp"
    val VAL_GPS_LATITUDE = "gpslatitude"
    val VAL_GPS_LONGITUDE = "gpslongitude"
    val HARD_READER = "hardreader"
    val MODO_TEXTO = "modo_texto"
    val MODO_ANUNCIOS = "modo_anuncios"
    val MODO_NOCTURNO = "modo_nocturno"
    val URL_PRIVACIDAD_ACTIVA_ADS = "url_priv_act_ads"
    val SETTINGS_AD_MSG = "settings_ad_msg"
    val VAL_GOSSIP_EMAIL = "gossip_email"
    val VAL_GOSSIP_TITLE = "gossip_titulo"
    val VAL_GOSSIP_DESCRIPTION = "gossip_descripcion"
    val VAL_GOSSIP_SUBJECT = "gossip_subject"
    const val VAL_ELEMENTO = "elemento"
    const val VAL_RED = "red"
    val SHOW_USERLEVEL = "show_user_level"
    const val VAL_PLECAS = "plecas"
    const val VAL_MENSAJE = "mensaje"
    const val URL_WS_BUSQUEDAS = "url_ws_busquedas"
    const val VAL_SEARCH_PAGE_SIZE = "busqueda_elementos_pagina"
    const val URL_WS_BUSQUEDA_ELEMENTO = "url_ws_busqueda_elemento"
    val VAL_CONTACT_EMAIL = "contact_email"
    val VAL_CONTACT_CARTAS = "correocartas"
    val VAL_TEL_PUBLICIDAD = "telefonopublicidad"
    val VAL_TEL_AYUDA = "telefonoayuda"
    val ID_PORTADA_TR = "id_portada_tr"
    val ID_PORTADA_PLAY = "id_portada_play"
    val URL_CONTACTANOS = "url_contactanos"
    val URL_DENUNCIA_COMENTARIO = "url_denuncia_comentario"
    val ID_PORTADA_PARA_TI = "id_portada_para_ti"
    val ID_PORTADA_OPINION = "id_portada_opinion"
    val ID_PORTADA_SOCIALES = "id_portada_sociales"
    val URL_FTPREVFOTO = "url_fprevurl"
    const val URL_FTPREVFOTOG = "url_fgprevurl"
    val URL_FOTOTIENDATV = "url_tvfototienda"
    val VAL_MAX_FOTOTIENDA = "max_busqueda_fototienda"
    val VAL_PAGINACION = "num_paginacion"
    val VAL_SUBIDFOTOTIENDA = "idfototienda"
    val FT_ANIO_MINIMO = "ft_anio_minimo"
    const val VAL_SEL_SUBURBANA = "selectedSuburbana"
    const val VAL_OPCIONESFOTOTIENDA = "fototienda_sub"
    const val VAL_IDFPIS = "idfpIS"
    val VAL_PCODE = "pcode_ooyala"
    val VAL_PDOMAIN = "pdomain_ooyala"
    val URL_VIDEO_NEWSLETTER = "url_video_newsletter"
    val VAL_SHARE_COMPOSER = "share_composer"
    val VAL_SHARE_MSG = "share_msg"
    val VAL_DISCOVER_BEHAVIOR = "discover_behavior"
    val VAL_SHARE_VIDEO = "share_video"
    val VAL_PLAYER_FALLBACK = "mediaplayer_fallback"
    val YT_ERRORS_WITHOUT_FALLBACK = "yt_err_wo_fallback"
    val VAL_SHARE_PRODUCT = "share_product"
    val VAL_SHARE_VERSION = "share_version"
    val URL_SHARE = "url_share"
    val URL_WSSHARE = "url_wsshare"
    val URL_EMAIL_SHARE = "url_email_share"
    val SHARE_TIMEOUT = "share_timeout"
    val FB_APP_ID = "fb_app_id"
    val FB_REDIRECT = "fb_redirect"
    val URL_ACCESO_GPS = "validar_acceso_gps"
    val URL_ACCESO_INAPP = "validar_acceso_inapp"
    val URL_BLOQUEO_INAPP = "validar_registro_inapp"
    val URL_ESQUEMA = "esquema"
    val URL_ESCAPE = "xml_especial"
    val URL_REGISTRO_COMPRA = "path_registro"
    val URL_ACCESO_OPCIONES = "url_acceso_opciones"
    val URL_ACCESO_SUSCRIPTOR = "url_suscriptor"
    val URL_ACCESO_SWG = "validar_acceso_pwall"
    val URL_OPT_MIEMBRO = "url_opt_miembro"
    val URL_ENTITLEMENTS = "url_swg"
    val URL_SAVE_USER_DATA = "url_save_user_swg"
    val URL_REASIGNA_REGISTRADO = "url_reasigna_reg"
    val URL_SAVE_PURCHASE_SWG = "url_guarda_compra_swg2"
    val URL_LINK_TOKEN_SWG = "url_vincula_token_swg"
    val VAL_PRODUCT_IDS_SWG = "product_ids_swg"
    val VAL_PRODUCT_IDS_TRIAL_SWG = "product_ids_trial_swg"
    val VAL_VERSIONS_SWG = "versions_swg"
    val VAL_INFO_SWG = "info_swg_extra"
    const val VAL_VERSIONES_SKU = "versiones_sku"
    val URL_ASOCIA_FB_SLOT_PRINCIPAL = "url_asocia_fb_slot_principal"
    val URL_QUITAR_SESION = "url_quitar_sesion_grid"
    val URL_AM_RESULTADO = "url_am_resultado"
    val ENTITLEMENTS_PUBID = "entitlements_pubId"
    val VAL_TIME_RESTART = "tiempoReinicio"
    val VAL_TIME_TRIAL = "tiempoTrial"
    /**
     * Sits at position 7 of the key array in getParamsFromValues. Only getParamsFromDB replaces a
     * null or empty value for this key with the R.string.url_wsgrid resource.
     */
    val URL_GRID = "path_grid"
    /**
     * Repeats the key of PATH_IMG_TRANSFORMER. This is the name both builders use, and it sits at
     * position 8 of the key array in getParamsFromValues.
     */
    val URL_TRANSFORMER = "path_imgTransformer"
    val VAL_RETRY_GRID = "reintentos_grid"
    const val VAL_ASPECTO_CELDA = "aspecto_celda"
    const val VAL_MARGEN_PAGER = "margen_pager"
    val URL_LAST_IMPRESA = "url_last_impresa"

    /**
     * key para obtener ultima fecha de impresa.
     */
    val VAL_LAST_IMPRESA_DATE = "val_last_impresa_date"
    val VAL_TIME_INAPP_CHECK = "tiempo_inapp_check"
    val VAL_INAPPCHECK_TIMESTAMP = "inappcheck_timestamp"
    val VAL_TIME_CACHE_SECCION = "tiempo_cache_seccion"
    const val VAL_TIME_RELOAD_SECCION = "tiempo_reload_seccion"
    const val VAL_LIST_SHOW_MARGIN = "list_show_margin"
    const val VAL_LIST_MARGIN_COLOR = "list_margin_color"
    val VAL_PERMISSION_REQUESTED = "permission_requested"
    val URL_SONDCONS = "url_sondeosconsulta"
    const val URL_SONDRESP = "url_sondeosrespuesta"
    const val URL_LMV = "url_lmv"
    const val BUSQUEDAS_LO_MAS_VISTO = "busquedas_lo_mas_visto"
    const val REQUEST_LO_MAS_VISTO = "request_lo_mas_visto"
    const val URL_API_CXENSE = "url_api_cxense"
    const val URL_SUG_FOTOS_SOCIALES = "url_sug_fotos_sociales"
    val URL_RADIO_REFORMA = "url_radio_reforma"
    val RADIO_REFORMA_TITLE = "radio_reforma_titulo"
    val RADIO_REFORMA_TEXT = "radio_reforma_resumen"
    const val VAL_OPEN_BROWSER = "open_out_browser"
    val VAL_FILES_EXPIRATION = "files_expiration"
    const val VAL_RPV_ENABLED = "rpv_enabled"
    const val VAL_RPV_MAX_ITEMS = "rpv_max_items"
    val VAL_FAB_TEXT = "fab_text"
    const val VAL_CARDVIEW_VISIBLE = "cardview_visible"
    /**
     * These six private keys can be reached only inside this object, so the matching ConfigParams
     * fields are filled only through the two builders below. URL_GET_EXP_CXENSE sits at position
     * 21 of the key array, and DESCRIPTION_CX through DATE_CX sit at positions 27 to 31.
     */
    private const val URL_GET_EXP_CXENSE = "get_exp_cxense"
    private const val DESCRIPTION_CX = "descriptionCx"
    private const val IMAGE_CX = "imageCx"
    private const val IDFP_CX = "idfpCx"
    private const val CATEGORY_CX = "categoryCx"
    private const val DATE_CX = "dateCx"
    val URLS_CON_DESC = "urls_con_desc"
    val CIERRE_REFRESH_TIME = "cierre_refresh_time"
    val SHOW_AD_CONTAINER = "show_ad_container"
    val ALLOW_VIEW_COMMENTS = "allow_view_comments"
    val WARNING_MESSAGE_COMMENTS = "info_comentarios"
    val MAX_CHARS_COMMENTS = "comment_max_chars"
    val LABEL_MAX_CHARS_COMMENTS = "comment_max_chars_label"

    val URL_LOG_REQUEST = "url_log_request"

    val VAL_ENABLE_AUDIO_CHARS = "enable_audio_chars"

    val URL_PERSONALIZE_PUT_EVENTO = "personalize_put_evento_url"

    val URL_PERSONALIZE_GET_RECOMENDACION = "personalize_get_recomendacion_url"

    val VELOCIDADES_REPRODUCCION = "velocidades_reproduccion"

    val AUTO_ENABLE_SEARCH = "androidauto_enable_search"

    val AD_TAG_URL_WS = "ad_tag_url_ws"

    val YOUTUBE_PLAYER_IFRAME_ENABLE_CUSTOM_UI = "yt_iframe_enable_custom_ui"
    val VPAID_MODE = "vpaid_mode"

    val PUT_EVENTO_DETALLE_DELAY_MS = "put_evento_detalle_delay_ms"

    /**
     * Last entry of the key array, at position 36. Its stored string differs from the constant's
     * name, so rows must be named "psads" to reach publicServiceAds.
     */
    val PUBLIC_SERVICE_ADS = "psads"

    val HTTP_CLIENT_READ_TIMEOUT = "http_client_read_timeout"

    val HTTP_CLIENT_CONNECT_TIMEOUT = "http_client_connect_timeout"

    val OFFLINE_USES = "offline_sessions_uses"

    /**
     * Builds a fresh ConfigParams by calling dbm.getConfig once per key, 37 lookups in all, and
     * assigns each result straight to its field. There is one exception: urlGrid is replaced with
     * the packaged R.string.url_wsgrid string when it comes back null or empty. ctx is used only
     * for that resource read.
     */
    fun getParamsFromDB(ctx: Context, dbm: DataBaseManager): ConfigParams {
        return ConfigParams().apply {
            urlValidaAccesoGPS = dbm.getConfig(URL_ACCESO_GPS)
            urlAccesoInapp = dbm.getConfig(URL_ACCESO_INAPP)
            urlRegistroCompra = dbm.getConfig(URL_REGISTRO_COMPRA)
            urlXmlEspecial = dbm.getConfig(URL_ESCAPE)
            urlAccesoOpciones = dbm.getConfig(URL_ACCESO_OPCIONES)
            urlServicios = dbm.getConfig(URL_ACCESO_SUSCRIPTOR)
            tiempoTrial = dbm.getConfig(VAL_TIME_TRIAL)
            urlEsquema = dbm.getConfig(URL_ESQUEMA)
            urlInfostats3 = dbm.getConfig(URL_INFOSTATS3)
            urlGrid = dbm.getConfig(URL_GRID)
            urlTransformer = dbm.getConfig(URL_TRANSFORMER)
            retryGrid = dbm.getConfig(VAL_RETRY_GRID)

            // The lookups from here on cover the rest of the keys that getParamsFromValues also
            // handles. A key added to one builder should be added to the other, with a matching
            // when branch, or the two builders will fill different fields.
            urlAccesoSwg = dbm.getConfig(URL_ACCESO_SWG)
            urlEntitlements = dbm.getConfig(URL_ENTITLEMENTS)
            urlSaveUserData = dbm.getConfig(URL_SAVE_USER_DATA)
            urlSavePurchaseSwg = dbm.getConfig(URL_SAVE_PURCHASE_SWG)
            urlLinkTokenSwg = dbm.getConfig(URL_LINK_TOKEN_SWG)
            productIdsSwg = dbm.getConfig(VAL_PRODUCT_IDS_SWG)
            productIdsTrialSwg = dbm.getConfig(VAL_PRODUCT_IDS_TRIAL_SWG)
            versionsSwG = dbm.getConfig(VAL_VERSIONS_SWG)
            infoSwG = dbm.getConfig(VAL_INFO_SWG)
            entitlementsPubId = dbm.getConfig(ENTITLEMENTS_PUBID)
            urlOptMember = dbm.getConfig(URL_OPT_MIEMBRO)
            urlReasignaReg = dbm.getConfig(URL_REASIGNA_REGISTRADO)
            urlAsociaFBSlotPrincipal = dbm.getConfig(URL_ASOCIA_FB_SLOT_PRINCIPAL)
            urlQuitarSesion = dbm.getConfig(URL_QUITAR_SESION)
            urlAmResultado = dbm.getConfig(URL_AM_RESULTADO)
            // The field, the constant and the stored key ("CX_LOAD_AD") all have different names
            // here, so search for this setting by its string.
            cx_load_ads = dbm.getConfig(CX_LOAD_SEGMENTS)
            urlAppExperience = dbm.getConfig(URL_GET_EXP_CXENSE)
            descriptionCx = dbm.getConfig(DESCRIPTION_CX)
            imageCx = dbm.getConfig(IMAGE_CX)
            idfpCx = dbm.getConfig(IDFP_CX)
            categoryCx = dbm.getConfig(CATEGORY_CX)
            datePubCx = dbm.getConfig(DATE_CX)
            // Sin url de grid configurada se usa la de recursos.
            if (Utilities.isNullorEmpty(urlGrid))
                urlGrid = ctx.getString(R.string.url_wsgrid)

            cierre_refresh_time = dbm.getConfig(CIERRE_REFRESH_TIME)

            urlLogRequest = dbm.getConfig(URL_LOG_REQUEST)

            // Last of the 37 lookups. This list and the key array in getParamsFromValues hold the
            // same 37 keys in different orders, so the order here carries no meaning.
            publicServiceAds = dbm.getConfig(PUBLIC_SERVICE_ADS)
        }
    }

    /**
     * Builds a ConfigParams from rows that each carry a "name" and a "value" column. Unlike
     * getParamsFromDB, it needs no Context and applies no urlGrid fallback, so a blank or missing
     * grid URL stays as given. Fields whose key never appears among the rows keep the values a new
     * ConfigParams starts with.
     */
    fun getParamsFromValues(values: List<ContentValues>) = ConfigParams().apply {
        // The order of this array is the contract with the when below: each branch number is the
        // position of its key here. A new key must be appended at the end and given branch 37.
        // Inserting or reordering entries would send values into the wrong fields.
        val keys = arrayOf(
            URL_ACCESO_GPS,
            URL_ESCAPE,
            URL_ACCESO_OPCIONES,
            URL_ACCESO_SUSCRIPTOR,
            VAL_TIME_TRIAL,
            URL_ESQUEMA,
            URL_INFOSTATS3,
            URL_GRID,
            URL_TRANSFORMER,
            URL_REGISTRO_COMPRA,
            URL_ACCESO_INAPP,
            VAL_RETRY_GRID,
            URL_ACCESO_SWG,
            URL_ENTITLEMENTS,
            URL_SAVE_USER_DATA,
            URL_SAVE_PURCHASE_SWG,
            URL_LINK_TOKEN_SWG,
            VAL_PRODUCT_IDS_SWG,
            VAL_PRODUCT_IDS_TRIAL_SWG,
            VAL_VERSIONS_SWG,
            CX_LOAD_SEGMENTS,
            URL_GET_EXP_CXENSE,
            URL_OPT_MIEMBRO,
            URL_REASIGNA_REGISTRADO,
            URL_ASOCIA_FB_SLOT_PRINCIPAL,
            URL_QUITAR_SESION,
            URL_AM_RESULTADO,
            DESCRIPTION_CX,
            IMAGE_CX,
            IDFP_CX,
            CATEGORY_CX,
            DATE_CX,
            VAL_INFO_SWG,
            ENTITLEMENTS_PUBID,
            CIERRE_REFRESH_TIME,
            URL_LOG_REQUEST,
            PUBLIC_SERVICE_ADS
        )
        // Rows are applied in list order, so if two rows carry the same name, the later value
        // wins. The when has no else branch, so any result from Utils.findTag outside 0 to 36
        // matches no branch and that row changes nothing.
        values.forEach {
            // Read before the name is matched, so the same string serves whichever branch is
            // taken. ContentValues.getAsString yields null when the row has no "value" entry, and
            // that null is assigned as it is.
            val value = it.getAsString("value")

            // The branch numbers follow the zero-based positions in keys, as the trailing comments
            // show. For example, a row named "url_swg" is URL_ENTITLEMENTS at position 13; branch
            // 13 handles it and stores its value in urlEntitlements.
            when (Utils.findTag(keys, it.getAsString("name"))) {
                0  -> urlValidaAccesoGPS = value                // URL_ACCESO_GPS
                1  -> urlXmlEspecial = value                    // URL_ESCAPE
                2  -> urlAccesoOpciones = value                 // URL_ACCESO_OPCIONES
                3  -> urlServicios = value                      // URL_ACCESO_SUSCRIPTOR
                // Like every field in this when, tiempoTrial receives the raw string from the row,
                // with no conversion here; the same holds for retryGrid at 11 and
                // cierre_refresh_time at 34.
                4  -> tiempoTrial = value                       // VAL_TIME_TRIAL
                5  -> urlEsquema = value                        // URL_ESQUEMA
                6  -> urlInfostats3 = value                     // URL_INFOSTATS3
                7  -> urlGrid = value                           // URL_GRID
                8  -> urlTransformer = value                    // URL_TRANSFORMER
                9  -> urlRegistroCompra = value                 // URL_REGISTRO_COMPRA
                10 -> urlAccesoInapp = value                    // URL_ACCESO_INAPP
                11 -> retryGrid = value                         // VAL_RETRY_GRID
                12 -> urlAccesoSwg = value                      // URL_ACCESO_SWG
                13 -> urlEntitlements = value                   // URL_ENTITLEMENTS
                14 -> urlSaveUserData = value                   // URL_SAVE_USER_DATA
                15 -> urlSavePurchaseSwg = value                // URL_SAVE_PURCHASE_SWG
                16 -> urlLinkTokenSwg = value                   // URL_LINK_TOKEN_SWG
                17 -> productIdsSwg = value                     // VAL_PRODUCT_IDS_SWG
                18 -> productIdsTrialSwg = value                // VAL_PRODUCT_IDS_TRIAL_SWG
                19 -> versionsSwG = value                       // VAL_VERSIONS_SWG
                20 -> cx_load_ads = value                       // CX_LOAD_SEGMENTS
                21 -> urlAppExperience = value                  // URL_GET_EXP_CXENSE
                22 -> urlOptMember = value                      // URL_OPT_MIEMBRO
                23 -> urlReasignaReg = value                    // URL_REASIGNA_REGISTRADO
                24 -> urlAsociaFBSlotPrincipal = value          // URL_ASOCIA_FB_SLOT_PRINCIPAL
                25 -> urlQuitarSesion = value                   // URL_QUITAR_SESION
                26 -> urlAmResultado = value                    // URL_AM_RESULTADO
                27 -> descriptionCx = value                     // DESCRIPTION_CX
                28 -> imageCx = value                           // IMAGE_CX
                29 -> idfpCx = value                            // IDFP_CX
                30 -> categoryCx = value                        // CATEGORY_CX
                31 -> datePubCx = value                         // DATE_CX
                32 -> infoSwG = value                           // VAL_INFO_SWG
                33 -> entitlementsPubId = value                 // ENTITLEMENTS_PUBID
                34 -> cierre_refresh_time = value               // CIERRE_REFRESH_TIME
                35 -> urlLogRequest = value                     // URL_LOG_REQUEST
                // Branch 36 pairs with PUBLIC_SERVICE_ADS, the last key, whose stored name is
                // "psads"; the next key appended to the array would take branch 37.
                36 -> publicServiceAds = value
            }
        }
    }
}
