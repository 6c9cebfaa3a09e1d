package com.teldato.soccerbuddy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("BuddyConfig", Context.MODE_PRIVATE)

    @Before
    fun setUp() = StandIn.start()

    private fun login(email: String, intent: Intent? = null): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        activity.binding.inputLoginEmail.setText(email)
        activity.binding.inputLoginPassword.setText("password1")
        activity.binding.btnLogin.performClick()
        return activity
    }

    private fun answer(): String {
        waitUntil { latestMessage() != null }
        return latestMessage()!!
    }

    @Test
    fun loginKeepsTheSessionAndTellsTheGames() {
        var logging = 0
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                logging = intent.getIntExtra("Logging", 0)
            }
        }, IntentFilter(Utils.CUSTOM_EVENT_NAME))
        val activity = login(StandIn.subscriber("login@buddy.example"))
        waitUntil { activity.isFinishing }
        assertEquals(1, logging)
        assertTrue(prefs.getBoolean("logged", false))
        assertEquals("Anna Berg", prefs.getString("userName", ""))
        assertEquals("login@buddy.example", prefs.getString("email", ""))
        assertTrue(prefs.getBoolean("sub_direct", false))
        assertTrue(prefs.getString("Cookie", "")!!.matches(Regex("PHPSESSID=[0-9a-f]+; path=/")))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPasswordShowsTheBackendMessage() {
        StandIn.subscriber("wrong@buddy.example")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.binding.inputLoginEmail.setText("wrong@buddy.example")
        activity.binding.inputLoginPassword.setText("password2")
        activity.binding.btnLogin.performClick()
        assertEquals("Wrong e-mail or password.", answer())
        assertFalse(activity.isFinishing)
        assertFalse(prefs.getBoolean("logged", false))
    }

    @Test
    fun endedSubscriptionOffersToSubscribeAgain() {
        val email = StandIn.subscriber("ended@buddy.example", "5555 5555 5555 4444")
        StandIn.post("https://buddyclub.example/ajax/buddy_unsubscribe_direct.php", "email=$email&pswd=password1")
        val activity = login(email, Intent(context, LoginActivity::class.java).putExtra("caller", "Main"))
        assertEquals("Your subscription has ended.", answer())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDialogOk).performClick()
        val register = shadowOf(activity).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, register.component!!.className)
        assertEquals(email, register.getStringExtra("emailText"))
        assertEquals("Main", register.getStringExtra("caller"))
    }

    @Test
    fun failedCardPaymentOffersToCancelTheSubscription() {
        val activity = login(StandIn.subscriber("failed@buddy.example", "5555 5555 5555 4444"))
        assertEquals("The last payment of your card subscription failed.", answer())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDialogOk).performClick()
        waitUntil { latestMessage()?.startsWith("Your card subscription is cancelled. It ends on ") == true }
        StandIn.instead("<html>Service unavailable</html>") {
            activity.unSubscribeDirect("failed@buddy.example")
            waitUntil { latestMessage() == activity.getString(R.string.err_connection2) }
        }
    }

    @Test
    fun registrationHandsOverItsMessageAndFields() {
        val intent = Intent(context, LoginActivity::class.java).putExtra("Msg", "Welcome").putExtra("L", "a@b.example").putExtra("P", "password1")
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        assertEquals("Welcome", latestMessage())
        assertEquals("a@b.example", activity.binding.inputLoginEmail.text.toString())
        assertEquals("password1", activity.binding.inputLoginPassword.text.toString())
    }
}
