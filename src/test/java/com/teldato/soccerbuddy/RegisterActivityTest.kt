package com.teldato.soccerbuddy

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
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

        // Google Play hands the purchase to the block the app gave it; the backend takes only a token that pays
        val params = JSONObject("""{"email":"google@buddy.example","firstname":"Anna","lastname":"Berg","p1":"password1","p2":"password1"}""")
        fun purchase(token: String) = Purchase("""{"packageName":"com.teldato.soccerbuddy","productId":"soccerbuddy_premium_week",
            "purchaseToken":"$token","purchaseState":0}""", "signature")
        activity.locked = true
        RegisterActivityVerifyPurchaseClosure(activity, params).invoke(purchase("token-nobody"))
        waitUntil { !activity.locked }
        assertEquals("The Google Play purchase could not be verified.", latestMessage())
        assertFalse(activity.isFinishing)

        RegisterActivityVerifyPurchaseClosure(activity, params).invoke(purchase("token-google"))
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
        activity.onFinishEditDialog("3782 8224 6310 005", "01/20", "123")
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
            .set(iap, RegisterActivityUnlockClosure(activity))
        activity.locked = true
        val listener = IAPHelper::class.java.getDeclaredMethod("getPurchaseUpdatedListener").apply { isAccessible = true }
            .invoke(iap) as PurchasesUpdatedListener
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null)
        assertFalse(activity.locked)
    }

    @Test
    fun eachFieldRuleStopsRegistrationWithItsMessage() {
        assertFalse(form("", false).binding.radioDirect.isShown)
        val activity = form("", true)
        val b = activity.binding
        assertTrue(b.radioDirect.isShown)
        val rules = listOf<Pair<() -> Unit, Int>>(
            { b.inputFirstName.setText("An") } to R.string.err_fname_short,
            { b.inputFirstName.setText("Anna"); b.inputLastName.setText("") } to R.string.err_lname_empty,
            { b.inputLastName.setText("Berg") } to R.string.err_email_invalid,
            { b.inputEmail.setText("anna@buddy.example"); b.inputPassword.setText("short") } to R.string.err_pswd_short,
            { b.inputPassword.setText("password1"); b.inputConfirmPassword.setText("password2") } to R.string.err_pswds_not_equal,
            { b.inputConfirmPassword.setText("password1"); b.checkPrivacy.isChecked = false } to R.string.err_read_privacy)
        for ((change, message) in rules) {
            change()
            b.btnRegister.performClick()
            assertEquals(activity.getString(message), latestMessage())
        }
        b.checkPrivacy.isChecked = true
        b.btnRegister.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("DirectInput") is DirectInputFragment)
    }

    private fun cardDialog(activity: RegisterActivity): View {
        activity.binding.radioDirect.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return (activity.supportFragmentManager.findFragmentByTag("DirectInput") as DirectInputFragment).requireView()
    }

    private fun EditText.type(text: String) = text.forEach { append(it.toString()) }

    @Test
    fun cardDialogGroupsDigitsShowsTheBrandAndChecksTheExpiry() {
        val activity = form("", true)
        var dialog = cardDialog(activity)
        dialog.findViewById<EditText>(R.id.editNumber).type("4111")
        dialog.findViewById<View>(R.id.btnCancel).performClick()
        assertEquals("", activity.binding.cardHint.text.toString())

        dialog = cardDialog(activity)
        val number = dialog.findViewById<EditText>(R.id.editNumber)
        val logo = dialog.findViewById<ImageView>(R.id.cardView)
        for ((digits, brand) in listOf("5100" to R.drawable.ic_mastercard, "3400" to R.drawable.ic_amex,
                "6011" to R.drawable.ic_discover, "9999" to android.R.color.transparent, "4111" to R.drawable.ic_visa)) {
            number.setText("")
            number.type(digits)
            assertEquals(brand, shadowOf(logo.drawable).createdFromResId)
        }
        number.type("111111111111")
        assertEquals("4111 1111 1111 1111", number.text.toString())
        number.setText("")
        number.type("378282246310005")
        assertEquals("3782 8224 6310 005", number.text.toString())

        val expiry = dialog.findViewById<EditText>(R.id.editDate)
        expiry.type("1240")
        expiry.text.delete(3, 4)
        expiry.text.insert(2, "1")
        assertEquals("121/0", expiry.text.toString())
        assertFalse(expiry.error == null)
        for ((digits, valid) in listOf("1340" to false, "1220" to false, "1240" to true)) {
            expiry.setText("")
            expiry.type(digits)
            assertEquals(digits, expiry.text.toString().replace("/", ""))
            assertEquals(valid, expiry.error == null)
        }
        dialog.findViewById<EditText>(R.id.editCode).setText("123")
        dialog.findViewById<View>(R.id.btnOk).performClick()
        assertEquals("**05", activity.binding.cardHint.text.toString())
        assertEquals(activity.getString(R.string.err_email_invalid), latestMessage())
    }

    @Test
    fun cardNumberLengthsPerBrand() {
        for (valid in listOf("4111111111111", "4111111111111111", "5100000000000000", "340000000000000", "6011000000000000"))
            assertTrue(valid, CardUtils.isValid(valid))
        for (invalid in listOf("411111111111111", "3400000000000000", "510000000000000", "9999000000000000", "411"))
            assertFalse(invalid, CardUtils.isValid(invalid))
    }
}
