package com.teldato.soccerbuddy

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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
}
