package com.teldato.soccerbuddy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class InfoActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("BuddyConfig", Context.MODE_PRIVATE)
    private val events = ArrayList<Intent>()

    @Before
    fun setUp() {
        StandIn.start()
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                events.add(intent)
            }
        }, IntentFilter(Utils.CUSTOM_EVENT_NAME))
    }

    private fun loggedIn(email: String) {
        val cookie = StandIn.post("https://buddyclub.example/vipclub/buddy_login.php", "emailaddress=$email&password=password1").second
        prefs.edit().putString("Cookie", cookie).putString("sub_direct_link", "").apply()
    }

    /** Opens the settings page and plays its part: calls [method] of the bridge [name], then confirms. */
    private fun confirm(name: String, method: String, vararg args: String): Intent {
        val intent = Intent(context, InfoActivity::class.java).putExtra("caption", "Settings").putExtra("is_settings", "1")
            .putExtra("url", "https://sportsdata.example/vipclub/buddy_app/settings.php")
        val activity = Robolectric.buildActivity(InfoActivity::class.java, intent).setup().get()
        val bridge = shadowOf(activity.findViewById<WebView>(R.id.webview)).getJavascriptInterface(name)
        bridge.javaClass.methods.first { it.name == method }.invoke(bridge, *args)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDialogOk).performClick()
        events.clear()
        waitUntil { events.isNotEmpty() }
        return events[0]
    }

    private fun assertMessage(event: Intent, text: String) {
        val msg = event.getStringExtra("UserMessage")!!
        assertTrue(msg, msg.startsWith(text) && msg.endsWith(TimeZone.getDefault().id))
    }

    @Test
    fun unsubscribeCancelsTheCardSubscription() {
        loggedIn(StandIn.subscriber("settings@buddy.example"))
        val event = confirm("btnUnsubscribe", "performClick", "1")
        assertEquals("revoke", event.getStringExtra("Unsubscribe"))
        assertMessage(event, "Your card subscription is cancelled. It ends on ")
    }

    @Test
    fun googlePlaySubscriptionIsCancelledThenRevoked() {
        val email = "play@buddy.example"
        StandIn.post("https://app-vendor.example/ajax/buddy_google_reg_ajax.php", """{"stage":2,"email":"$email","firstname":"Anna",
            "lastname":"Berg","p1":"password1","p2":"password1","subscriptionId":"soccerbuddy_premium_week","purchaseToken":"token-play"}""", true)
        loggedIn(email)
        // what Google Play's purchase query finds on this device
        IAPHelper.getInstance(Robolectric.buildActivity(InfoActivity::class.java).get()).purchaseToken = "token-play"

        val cancel = confirm("Android", "onCancelSubscription")
        assertEquals("cancel", cancel.getStringExtra("Unsubscribe"))
        assertMessage(cancel, "Your subscription is cancelled. It runs until ")
        val revoke = confirm("Android", "onRevokeSubscription")
        assertEquals("revoke", revoke.getStringExtra("Unsubscribe"))
        assertMessage(revoke, "Your subscription is revoked. It ended on ")

        prefs.edit().putString("RegId", "token-settings").apply()
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        waitUntil { intro.isFinishing }
        assertEquals(LockActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
    }
}
