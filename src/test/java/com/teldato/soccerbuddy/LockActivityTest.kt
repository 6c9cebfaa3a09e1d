package com.teldato.soccerbuddy

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockActivityTest {
    private fun clicked(id: Int): Intent {
        val activity = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(id).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun eachControlOpensItsScreen() {
        val terms = clicked(R.id.textTerms)
        assertEquals(InfoActivity::class.java.name, terms.component!!.className)
        assertEquals("Terms of use", terms.getStringExtra("caption"))
        assertEquals("https://buddyclub.example/vipclub/data/FP_terms.php", terms.getStringExtra("url"))
        val privacy = clicked(R.id.textPrivacy)
        assertEquals("Privacy policy", privacy.getStringExtra("caption"))
        assertEquals("https://buddyclub.example/vipclub/data/FP_privacy.php", privacy.getStringExtra("url"))
        assertEquals(LoginActivity::class.java.name, clicked(R.id.textLogin).component!!.className)
        assertEquals(MainActivity::class.java.name, clicked(R.id.btnClose).component!!.className)
        assertEquals(RegisterActivity::class.java.name, clicked(R.id.btnStartFree).component!!.className)
    }

    @Test
    fun savedLanguageAppliesAtStart() {
        val app = RuntimeEnvironment.getApplication() as App
        app.getSharedPreferences("BuddyConfig", 0).edit().putString("Lang", "es").apply()
        app.onCreate()
        try {
            val activity = Robolectric.buildActivity(LockActivity::class.java).setup().get()
            assertEquals("es", activity.resources.configuration.locales[0].language)
            assertEquals("Condiciones de uso", activity.findViewById<TextView>(R.id.textTerms).text.toString())
        } finally {
            App.currentLang = "en"
        }
    }
}
