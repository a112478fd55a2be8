// Stand-in for VPAIDMode of the fork of the YouTube player library the code was built with
// (Maven Central's 12.1.0 has no ad support): only the values the code uses.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options

enum class VPAIDMode { ENABLED, DISABLED, INSECURE }
