/*
 * Keeps the app-wide language code, which stays "en" unless the saved "Lang" preference is "es"
 * when the app starts.
 */
package com.teldato.soccerbuddy

import android.app.Application

class App : Application() {
    companion object {
        var currentLang = "en"
    }

    val language: String
        get() = currentLang

    override fun onCreate() {
        super.onCreate()
        //languages: en,es
        val lang = getSharedPreferences("BuddyConfig", MODE_PRIVATE).getString(
            "Lang", ""
        )
        // Any other stored value, including an empty one, keeps English.
        if (lang == "es") currentLang = "es"
    }
}
