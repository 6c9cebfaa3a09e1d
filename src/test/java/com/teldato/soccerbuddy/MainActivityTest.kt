package com.teldato.soccerbuddy

import android.content.Context
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("BuddyConfig", Context.MODE_PRIVATE)

    @After
    fun tearDown() {
        App.currentLang = "en"
    }


    private fun menuView(activity: MainActivity): View =
        (MainActivity::class.java.getDeclaredField("mainMenu").apply { isAccessible = true }.get(activity) as android.widget.PopupWindow).contentView

    @Test
    fun spanishItemRestartsTheGamesInSpanish() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        menuView(activity).findViewById<View>(R.id.idSpanish).performClick()
        val restart = shadowOf(activity).nextStartedActivity
        assertTrue(activity.isFinishing)
        assertEquals("es", App.currentLang)
        val spanish = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        assertEquals("es", prefs.getString("Lang", ""))
        val menu = menuView(spanish)
        assertEquals("Iniciar sesión", menu.findViewById<TextView>(R.id.textUserName).text.toString())
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.idCheckEs).visibility)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.idCheckEn).visibility)
    }
}
