package com.tallevel.grshare

/**
 * Keys of the social networks' SDKs, as the app reads them from its config and resources.
 */
class Keys {
    var facebookAppId: String? = null
    var facebookRedirectUri: String? = null
    var twitterConsumerKey: String? = null
    var twitterConsumerSecret: String? = null
}
