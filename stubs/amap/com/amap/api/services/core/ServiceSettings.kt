// Part of the plain stand-in for the AMap (Gaode) SDK, which no registry serves: it keeps state and
// draws nothing; search and geocoding find nothing.
package com.amap.api.services.core

import android.content.Context

/** Records the services' privacy flags and language; nothing else depends on them. */
class ServiceSettings private constructor() {
    var language: String? = null
        private set

    fun setLanguage(language: String) { this.language = language }

    companion object {
        private val instance = ServiceSettings()
        var privacyShown = false; private set
        var privacyContained = false; private set
        var privacyAgreed = false; private set

        fun getInstance() = instance
        fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) { privacyContained = isContains; privacyShown = isShow }
        fun updatePrivacyAgree(context: Context, isAgree: Boolean) { privacyAgreed = isAgree }
    }
}
