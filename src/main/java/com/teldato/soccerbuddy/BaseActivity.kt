/*
 * Activities extending this attach a base context passed through Utils.forceLocale with the
 * language App chose at startup.
 */
package com.teldato.soccerbuddy

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        val lang = (newBase.applicationContext as App).language
        super.attachBaseContext(Utils.forceLocale(newBase, lang))
    }
}
