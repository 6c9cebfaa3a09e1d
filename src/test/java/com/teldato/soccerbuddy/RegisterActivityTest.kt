package com.teldato.soccerbuddy

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("BuddyConfig", Context.MODE_PRIVATE)

    @Before
    fun setUp() = StandIn.start()

    private fun form(email: String, card: Boolean): RegisterActivity {
        prefs.edit().putBoolean("directPay", card).apply()
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        with(activity.binding) {
            inputFirstName.setText("Anna")
            inputLastName.setText("Berg")
            inputEmail.setText(email)
            inputPassword.setText("password1")
            inputConfirmPassword.setText("password1")
            checkPrivacy.isChecked = true
        }
        return activity
    }

    private fun loginMessage(activity: RegisterActivity): String {
        waitUntil { activity.isFinishing }
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(activity.binding.inputEmail.text.toString(), login.getStringExtra("L"))
        assertEquals("password1", login.getStringExtra("P"))
        return login.getStringExtra("Msg")!!
    }

    @Test
    fun cardRegistrationGoesToLoginWithTheMessage() {
        val activity = form("card@buddy.example", true)
        activity.onFinishEditDialog("4111 1111 1111 1111", "12/40", "123")
        assertEquals("**11", activity.binding.cardHint.text.toString())
        assertTrue(loginMessage(activity).startsWith("Welcome, Anna! Your subscription runs until "))
        assertTrue(prefs.getBoolean("sub_direct", false))
        assertTrue(prefs.getString("sub_direct_link", "")!!.startsWith("https://buddyclub.example/vipclub/manage_subscription.php?id="))
    }

    @Test
    fun googleRegistrationNeedsPlayThenVerifiesThePurchase() {
        val activity = form("google@buddy.example", false)
        activity.binding.btnRegister.performClick()
        waitUntil { latestMessage() != null }
        assertEquals(activity.getString(R.string.err_google_sub), latestMessage())
        assertFalse(activity.locked)

        // Google Play hands the purchase to the block the app gave it
        val params = JSONObject("""{"email":"google@buddy.example","firstname":"Anna","lastname":"Berg","p1":"password1","p2":"password1"}""")
        val purchase = Purchase("""{"packageName":"com.teldato.soccerbuddy","productId":"soccerbuddy_premium_week",
            "purchaseToken":"token-google","purchaseState":0}""", "signature")
        RegisterActivityCheckCredentialsJsonObjReqClosure1x1(activity, params).invoke(purchase)
        assertTrue(loginMessage(activity).startsWith("Welcome, Anna!"))
        assertTrue(prefs.getBoolean("sub_google", false))
        assertEquals("token-google", IAPHelper.getInstance(activity).purchaseToken)
    }

    @Test
    fun knownEmailGoesToLogin() {
        val activity = form(StandIn.subscriber("known@buddy.example"), false)
        activity.binding.btnRegister.performClick()
        assertEquals(activity.getString(R.string.user_exists), loginMessage(activity))
    }

    @Test
    fun cardTheBackendRefusesShowsItsMessage() {
        val activity = form("expired@buddy.example", true)
        activity.onFinishEditDialog("4111 1111 1111 1111", "01/20", "123")
        waitUntil { latestMessage() != null }
        assertEquals("The card has expired or its date is not valid.", latestMessage())
        assertFalse(activity.locked)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun cancelledPurchaseUnlocksRegistration() {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val iap = IAPHelper.getInstance(activity)
        // what launchBillingFlow keeps when Google Play opens its purchase screen
        IAPHelper::class.java.getDeclaredField("onFailure").apply { isAccessible = true }
            .set(iap, RegisterActivityCheckCredentialsJsonObjReqClosure1x2(activity))
        activity.locked = true
        val listener = IAPHelper::class.java.getDeclaredMethod("getPurchaseUpdatedListener").apply { isAccessible = true }
            .invoke(iap) as PurchasesUpdatedListener
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null)
        assertFalse(activity.locked)
    }
}
