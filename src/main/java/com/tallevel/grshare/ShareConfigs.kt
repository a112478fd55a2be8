package com.tallevel.grshare

class ShareConfigs {
    var appVersion: String? = null
    var configVersion: String? = null
    var idApp: String? = null
    var product: String? = null
    var shareVersion: String? = null
    /** Folder where a shared file is copied before it is handed to another app. */
    var tempPath: String? = null
    /** Share config XML read by ConfigParser. */
    var urlConfig: String? = null
    /** Service that gives the URL of a content from its share path (tipowss). */
    var urlWs: String? = null
    var showComposer: String? = null
    /** Service EmailActivity posts its form to. */
    var urlEmail: String? = null
    var share_timeout: Int = 6000
}
