package com.teldato.soccerbuddy

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

/**
 * The start command (README): runs the app as a device would, Robolectric being the device and the
 * stand-in the backend. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        StandIn.start(emptyList())
        val app = RuntimeEnvironment.getApplication()
        // The system's part: Firebase's init provider, and the push token Firebase delivers on install
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.teldato.soccerbuddy.firebaseinitprovider")
        Robolectric.buildService(FirebaseListener::class.java).create().get().onNewToken("device-" + UUID.randomUUID())

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val intro = Robolectric.buildActivity(IntroActivity::class.java, launch).setup().get()
        waitUntil(30000) { intro.isFinishing || ShadowDialog.getLatestDialog() != null }
        val next = shadowOf(intro).nextStartedActivity
        if (next == null) {
            println("IntroActivity shows: " + ShadowDialog.getLatestDialog().message)
            return
        }
        @Suppress("UNCHECKED_CAST")
        val opened = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        println(opened.javaClass.simpleName + " opened, it shows:")
        texts(opened.window.decorView).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
