package com.teldato.soccerbuddy

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class FirebaseListenerTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("BuddyConfig", Context.MODE_PRIVATE)

    @Test
    fun newTokenReplacesTheOldOne() {
        StandIn.start()
        StandIn.post("https://buddyclub.example/vipclub/buddy_android_app.php", "device_token=token-old&oper=1")
        prefs.edit().putString("RegId", "token-old").apply()
        Robolectric.buildService(FirebaseListener::class.java).create().get().onNewToken("token-new")
        assertEquals("token-new", prefs.getString("RegId", ""))
        waitUntil {
            StandIn.log.readLines().any { it.startsWith("Push tokens:") && it.contains("token-new") && !it.contains("token-old") }
        }
    }

    private fun message(data: String) = RemoteMessage.Builder("buddy@fcm.googleapis.com").addData("data", data).build()

    @Test
    fun signalBecomesANotificationOnItsSportsChannel() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"))
        val events = ArrayList<Intent>()
        val context = RuntimeEnvironment.getApplication()
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                events.add(intent)
            }
        }, IntentFilter(Utils.CUSTOM_EVENT_NAME))
        try {
            val service = Robolectric.buildService(FirebaseListener::class.java).create().get()
            service.onMessageReceived(message("""{"signal_data":{"sport":"AM_FOOTBALL","id":"9","text":"Kick-off _2026-12-10 20:00:00_"}}"""))
            val notifications = context.getSystemService(NotificationManager::class.java)
            assertEquals("AMERICAN FOOTBALL", notifications.getNotificationChannel("AMERICANFOOTBALL_id").name)
            val manager = shadowOf(notifications)
            val notification = manager.allNotifications.single()
            assertEquals("AMERICANFOOTBALL_id", notification.channelId)
            assertEquals("Kick-off Dec 11, 2026 02:00 AM Europe/Madrid", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            shadowOf(Looper.getMainLooper()).idle()
            val push = JSONObject(events.single().getStringExtra("push")!!)
            assertEquals("2026-12-11", push.getString("localGameDate"))
            assertEquals("New signal", push.getString("title"))

            service.onMessageReceived(message("""{"signal_data":{"promo":"Half price"}}"""))
            service.onMessageReceived(message("not json"))
            service.onMessageReceived(message("""{"other":1}"""))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("Half price"), events.drop(1).map { it.getStringExtra("promo") })
            assertEquals(1, manager.allNotifications.size)

            // a newer signal's notification opens that signal
            service.onMessageReceived(message("""{"signal_data":{"sport":"SOCCER","id":"10","text":"Second"}}"""))
            val opens = shadowOf(manager.getNotification(prefs.getInt("pushId", 0)).contentIntent).savedIntent
            assertEquals("10", JSONObject(opens.getStringExtra("openPush")!!).getString("id"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
