package com.teldato.soccerbuddy

import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("BuddyConfig", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        StandIn.start()
        prefs.edit().putString("RegId", "token-intro").apply()
    }

    /** Launches the app as the launcher does and returns the screen it opens. */
    private fun launch(): IntroActivity {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return Robolectric.buildActivity(IntroActivity::class.java, intent).setup().get()
    }

    private fun next(activity: IntroActivity): String {
        waitUntil { activity.isFinishing }
        return shadowOf(activity).nextStartedActivity.component!!.className
    }

    @Test
    fun newDeviceGoesToTheLockScreenWithPricesStored() {
        assertEquals(LockActivity::class.java.name, next(launch()))
        assertTrue(prefs.contains("appFirstLaunch"))
        assertEquals("7.99", prefs.getString("Price", ""))
        assertEquals("3.49", prefs.getString("Price_special", ""))
        assertTrue(prefs.getBoolean("directPay", false))
        assertEquals(false, prefs.getBoolean("logged", true))
    }

    @Test
    fun loggedInSessionGoesToTheGames() {
        val email = StandIn.subscriber("intro@buddy.example")
        val cookie = StandIn.post("https://buddyclub.example/vipclub/buddy_login.php", "emailaddress=$email&password=password1").second
        prefs.edit().putString("Cookie", cookie).apply()
        assertEquals(MainActivity::class.java.name, next(launch()))
        assertTrue(prefs.getBoolean("logged", false))
        assertTrue(prefs.getBoolean("sub_direct", false))
        assertTrue(prefs.getString("sub_direct_link", "")!!.startsWith("https://buddyclub.example/vipclub/manage_subscription.php"))
    }

    @Test
    fun unreachableBackendShowsTheErrorDialogThatMailsSupport() {
        StandIn.stop()
        try {
            val activity = launch()
            waitUntil { latestMessage() != null }
            assertTrue(latestMessage()!!.startsWith(activity.getString(R.string.err_fail1)))
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btnDialogOk).performClick()
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("support@buddyclub.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
            assertTrue(activity.isFinishing)
        } finally {
            StandIn.start()
        }
    }

    @Test
    fun stalledBackendTimesOut() {
        StandIn.instead(null) {
            val activity = launch()
            waitUntil(20000) { latestMessage() != null }
            assertEquals(activity.getString(R.string.err_fail1) + " " + activity.getString(R.string.err_request_timeout), latestMessage())
        }
    }

    @Test
    fun failedPushTokenShowsTheErrorDialog() {
        prefs.edit().remove("RegId").apply()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.teldato.soccerbuddy.firebaseinitprovider")
        val activity = launch()
        waitUntil { latestMessage() != null }
        assertTrue(latestMessage()!!.startsWith(activity.getString(R.string.err_fail1)))
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btnDialogOk).performClick()
        assertTrue(activity.isFinishing)
    }
}
