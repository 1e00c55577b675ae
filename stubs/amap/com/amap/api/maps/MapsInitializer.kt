// Part of the plain stand-in for the AMap (Gaode) SDK, which no registry serves: it keeps state and
// draws nothing; search and geocoding find nothing.
package com.amap.api.maps

import android.content.Context

/** Records the privacy and protocol settings; nothing else depends on them. */
object MapsInitializer {
    var privacyShown = false; private set
    var privacyContained = false; private set
    var privacyAgreed = false; private set
    var protocol = 0; private set

    fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) { privacyContained = isContains; privacyShown = isShow }
    fun updatePrivacyAgree(context: Context, isAgree: Boolean) { privacyAgreed = isAgree }
    fun setProtocol(protocol: Int) { this.protocol = protocol }
}
