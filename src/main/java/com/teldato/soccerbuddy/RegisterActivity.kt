/*
 * Registers a new account in two stages. The register button checks the form fields, then
 * checkCredentials posts a stage-1 request to one of two endpoints, chosen by the payment radio
 * buttons. If the stage-1 reply allows registration, the flow goes one of two ways:
 * verifyDirectPurchase with the card values from DirectInputFragment, or the IAPHelper billing
 * flow, whose purchase result leads to verifyPurchase. Both post a stage-2 request built on the
 * same params object. A successful stage 2 records the subscription kind in the BuddyConfig
 * preferences and opens LoginActivity, while the locked flag blocks further register taps during a
 * request chain.
 */
package com.teldato.soccerbuddy

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import androidx.core.view.isVisible
import com.android.billingclient.api.Purchase
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.teldato.soccerbuddy.databinding.RegisterBinding
import org.json.JSONObject

class RegisterActivity : BaseActivity(), DirectInputFragment.DirectInputListener, ResponseCallback {

    /**
     * Set in onCreate before any listener is attached; every view read and write in this class
     * goes through it.
     */
    lateinit var binding: RegisterBinding

    /**
     * The form fields are copied into these five values only after the register tap passes the
     * locked check. checkCredentials and goToLogin read them, so neither may run before the first
     * register tap.
     */
    private lateinit var firstName: String
    private lateinit var lastName: String
    private lateinit var email: String
    private lateinit var password: String
    private lateinit var confirmPassword: String
    /**
     * Created once in onCreate; all three requests are added to this queue.
     */
    private lateinit var queue: RequestQueue

    /**
     * Read from the directPay preference. When it is false, the card radio is hidden and the card
     * checks in the register handler are skipped.
     */
    private var directPay = false
    /**
     * These hold the card number, expiry and code from the last card dialog. They stay empty until
     * the dialog finishes and are passed back into it, so it reopens prefilled. The number may
     * contain spaces, which are stripped before validation.
     */
    private var _number: String = ""
    private var _expire: String = ""
    private var _code: String = ""

    /**
     * Empty when the launching intent has no caller extra. The value "Main" changes what the games
     * link does and is forwarded to LoginActivity.
     */
    private lateinit var caller: String
    private lateinit var iapHelper: IAPHelper
    private lateinit var prefs: SharedPreferences
    private lateinit var listener: OnGlobalLayoutListener

    /**
     * Also guards the path where a finished card dialog calls the register button, so that path
     * cannot start a second request while one is pending.
     */
    var locked = false

    /**
     * True whenever the launching intent carries a special extra, whatever its value. It picks the
     * price and is passed to the card dialog, but the special field sent in stage 1 comes from
     * IAPHelper.
     */
    private var is_special: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = RegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        queue = Volley.newRequestQueue(this)

        is_special = intent.hasExtra("special")

        // Optional extras let a caller reopen this screen with an error dialog and a prefilled
        // email; null and empty values are both ignored.
        val errorMsg = intent.getStringExtra("ErrorMsg")
        if(errorMsg != null && errorMsg != ""){
            Utils.showError(this, errorMsg)
        }
        val emailText = intent.getStringExtra("emailText")
        if(emailText != null && emailText != ""){
            binding.inputEmail.setText(emailText)
        }

        // Stored in a field so that onResume and onPause add and remove the same listener
        // instance.
        listener = Utils.getKeyboardListener(this, binding.scrollView, binding.inputFirstName)
        iapHelper = IAPHelper.getInstance(this)
        prefs = getSharedPreferences("BuddyConfig", Context.MODE_PRIVATE)

        directPay = prefs.getBoolean("directPay", false)

        // Exactly one radio ends up checked. With directPay off, the card option is hidden,
        // leaving only the billing path.
        if(directPay) {
            binding.radioDirect.isVisible = true
            binding.radioDirect.isChecked = true
            binding.radioGoogle.isChecked = false
        }
        else {
            binding.radioDirect.isChecked = false
            binding.radioGoogle.isChecked = true
            binding.radioDirect.isVisible = false

        }


        // Defaults to an empty string so the later comparisons with "Main" never see null.
        caller = if (intent.getStringExtra("caller") != null)
            intent.getStringExtra("caller")!!
        else ""

        binding.textUrlPrivacy.setOnClickListener{
            val intent = Intent(this, InfoActivity::class.java)
            intent.putExtra("caption", getString(R.string.privacy))
            intent.putExtra("url", "https://app-vendor.example/vipclub/data/privacy-app.html")
            this.startActivity(intent)
        }

        // Each tap on the card option opens the card dialog, even if the option is already
        // checked.
        binding.radioDirect.setOnClickListener {
            showCustomDialog()
        }

        // Switching to login finishes this screen and forwards caller only when it is "Main".
        binding.textGoLogin.setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            if (caller == "Main")
                intent.putExtra("caller", caller)
            startActivity(intent)
            finish()
        }


        // When opened from Main, this goes back to the existing screen; otherwise it starts a new
        // MainActivity and finishes this one.
        binding.textGoGames.setOnClickListener {
            if (caller == "Main")
                onBackPressedDispatcher.onBackPressed()
            else {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }

        // The checks run in a fixed order and the first failure stops the handler. A failure
        // focuses the field, shows a dialog whose closure receives this activity, and marks the
        // field with the error. A passing check clears its error, so old marks disappear on the
        // next tap.
        binding.btnRegister.setOnClickListener {
            if(locked) return@setOnClickListener
            firstName = binding.inputFirstName.text.toString()
            lastName = binding.inputLastName.text.toString()
            email = binding.inputEmail.text.toString()
            password = binding.inputPassword.text.toString()
            confirmPassword = binding.inputConfirmPassword.text.toString()

            val okey = getString(R.string.okey)

            // Example: "Al" (length 2) fails and "Ali" passes; the last name needs only one
            // character.
            if (firstName.length < 3) {
                val msg = getString(R.string.err_fname_short)
                binding.inputFirstName.requestFocus()
                Utils.doDialogAction(this, msg, okey, "", RegisterActivityScrollToFirstNameClosure(this))
                binding.inputFirstName.error = msg
                return@setOnClickListener
            } else binding.inputFirstName.error = null

            if (lastName.isEmpty()) {
                val msg = getString(R.string.err_lname_empty)
                binding.inputLastName.requestFocus()
                Utils.doDialogAction(this, msg, okey, "", RegisterActivityScrollToLastNameClosure(this))
                binding.inputLastName.error = msg
                return@setOnClickListener
            } else binding.inputLastName.error = null

            if (!Utils.checkEmail(email)) {
                val msg = getString(R.string.err_email_invalid)
                binding.inputEmail.requestFocus()
                Utils.doDialogAction(this, msg, okey, "", RegisterActivityScrollToEmailClosure(this))
                binding.inputEmail.error = msg
                return@setOnClickListener
            } else binding.inputEmail.error = null
            // Passwords need at least 8 characters; the match check below runs only after this one
            // passes.
            if (password.length < 8) {
                val msg = getString(R.string.err_pswd_short)
                binding.inputPassword.requestFocus()
                Utils.doDialogAction(this, msg, okey, "", RegisterActivityScrollToPasswordClosure(this))
                binding.inputPassword.error = msg
                return@setOnClickListener
            } else binding.inputPassword.error = null

            if (password != confirmPassword) {
                val msg = getString(R.string.err_pswds_not_equal)
                binding.inputConfirmPassword.requestFocus()
                Utils.doDialogAction(this, msg, okey, "", RegisterActivityScrollToMismatchedPasswordClosure(this))
                binding.inputPassword.error = msg
                return@setOnClickListener
            } else binding.inputPassword.error = null

            // The privacy box has no error mark to set or clear; only the dialog is shown.
            if (!binding.checkPrivacy.isChecked) {
                val msg = getString(R.string.err_read_privacy)
                binding.checkPrivacy.requestFocus()
                Utils.doDialogAction(this, msg, okey, "", RegisterActivityScrollToPrivacyClosure(this))
                return@setOnClickListener
            }

            // Card checks apply only when direct pay is enabled and chosen. If no number has been
            // entered, the tap opens the card dialog and stops, and the dialog's finish callback
            // taps register again.
            if (directPay && binding.radioDirect.isChecked) {
                if (_number == "") {
                    binding.radioDirect.callOnClick()
                    return@setOnClickListener
                }

                // The number is checked without spaces; the expiry needs at least 4 characters and
                // the code at least 3. Any failure shows an error and reopens the dialog.
                if (!CardUtils.isValid(_number.replace(" ", "")) || _expire.length < 4 || _code.length < 3) {
                    val msg = getString(R.string.err_card_invalid)
                    Utils.showError(this, msg)
                    binding.radioDirect.callOnClick()
                    return@setOnClickListener
                }
            }

            // Reached only when every check passed; checkCredentials sets locked itself.
            hideKeyboard()
            checkCredentials()
        }
    }

    /**
     * The price comes from preferences; "3.49" or "7.99" is used only when the matching key is
     * missing.
     */
    private fun showCustomDialog() {
        val bundle = Bundle()
        bundle.putString("number", _number)
        bundle.putString("expire", _expire)
        bundle.putString("code", _code)
        bundle.putBoolean("special", is_special)

        val price = if (is_special) prefs.getString("Price_special", "3.49")
        else prefs.getString("Price", "7.99")

        bundle.putString("price", price)
        val mDialogFragment = DirectInputFragment()
        mDialogFragment.arguments = bundle
        mDialogFragment.show(supportFragmentManager, "DirectInput")
    }

    /**
     * DirectInputFragment calls this with the entered values. The hint shows "**" plus the last
     * two characters of the number as typed, so "4242 4242 4242 4242" gives "**42". It does so
     * only if the card passes the register checks with a code of exactly 3 characters. If all
     * three values are non-empty, the register handler runs again and repeats the full form and
     * card validation.
     */
    override fun onFinishEditDialog(number:String, expire:String, code:String) {
        _number = number
        _expire = expire
        _code = code
        if(CardUtils.isValid(_number.replace(" ", "")) && _expire.length>=4 && _code.length==3){
            val info = "**${_number.substring(_number.length - 2)}"
            binding.cardHint.text = info
        }
        if(_number != "" && _expire != "" && _code != ""){
            binding.btnRegister.callOnClick()
        }
    }

    /**
     * Paired with onResume so that the keyboard listener is attached only while the activity is in
     * the foreground.
     */
    override fun onPause() {
        super.onPause()
        getRootView().viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

    override fun onResume() {
        super.onResume()
        getRootView().viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    /**
     * Starts LoginActivity with the message plus the entered email and password in the extras L
     * and P, then finishes this screen.
     */
    private fun goToLogin(msg:String){
        val intent = Intent(this, LoginActivity::class.java)
        if (caller == "Main")
            intent.putExtra("caller", caller)

        intent.putExtra("Msg", msg)
        intent.putExtra("L", email)
        intent.putExtra("P", password)
        startActivity(intent)
        finish()
    }

    /**
     * On success the message is shown on the login screen; on failure the user stays here with an
     * error dialog.
     */
    override fun onVerifyResultReceived(result: Boolean, msg: String) {
        if(result)
            goToLogin(msg)
        else Utils.showError(this, msg)
    }


    /**
     * Expects the stage-1 params, which already hold the account and card fields; the stage entry
     * is replaced with 2.
     */
    private fun verifyDirectPurchase(params: JSONObject){
        binding.progressBar.visibility = View.VISIBLE
        params.put("stage", 2)

        val url = "https://app-vendor.example/ajax/buddy_stripe_reg_ajax.php"

        val directReq = JsonObjectRequest(
            Request.Method.POST, url, params,
            { response ->
                Log.d("IAP: Register stage=2 response: ", response.toString())

                // Success needs an error key equal to 0. It marks the subscription as direct,
                // clears the Google flag, and stores the management link when the reply has one. A
                // missing or empty msg falls back to the generic success text.
                if (response.has("error") && response.getInt("error") == 0) {

                    prefs.edit().putBoolean("sub_google", false).apply()
                    prefs.edit().putBoolean("sub_direct", true).apply()
                    if (response.has("sub_direct_link"))
                        prefs.edit().putString("sub_direct_link", response.getString("sub_direct_link")).apply()

                    if (response.has("msg") && response.getString("msg") != "") {
                        onVerifyResultReceived(true, response.getString("msg"))
                    }
                    else
                        onVerifyResultReceived(true, getString(R.string.subscript_success))
                }
                else {
                    // Any other reply is read as an error_msg array and joined with commas, so
                    // ["a","b"] becomes "a, b".
                    val arr = response.getJSONArray("error_msg")
                    val len = arr.length()
                    var msg = ""
                    for (i in 0 until len) {
                        if (msg != "")
                            msg += ", "
                        msg += arr.get(i)
                    }

                    onVerifyResultReceived(false, msg)
                }

                // Unlocking happens after the result is handled; on success goToLogin has already
                // finished the activity.
                binding.progressBar.visibility = View.GONE
                locked = false
            },
            { error ->
                binding.progressBar.visibility = View.GONE
                locked = false
                onVerifyResultReceived(false, error.message.toString())
            })

        // Each of the three requests uses this policy: an initial timeout of 0 ms with Volley's
        // default retry count and backoff multiplier.
        directReq.setRetryPolicy(
            DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        queue.add(directReq)
    }

    /**
     * Reads the purchase's original JSON and keeps its token on IAPHelper. It then adds the
     * package, product id, token and language to the given params on top of the stage-1 fields
     * before posting stage 2.
     */
    internal fun verifyPurchase(purchase: Purchase, params: JSONObject){
        binding.progressBar.visibility = View.VISIBLE

        val jsonPurchase = JSONObject(purchase.originalJson)
        iapHelper.purchaseToken = jsonPurchase.get("purchaseToken").toString()

        params.put("stage", 2)
        params.put("packageName", jsonPurchase.get("packageName"))
        params.put("subscriptionId", jsonPurchase.get("productId"))
        params.put("purchaseToken", jsonPurchase.get("purchaseToken"))
        params.put("lang", App.currentLang)

        val url = "https://app-vendor.example/ajax/buddy_google_reg_ajax.php"

        val verifyReq = JsonObjectRequest(
            Request.Method.POST, url, params,
            { response ->
                Log.d("IAP: Register stage=2 response: ", response.toString())

                // The flags here are the reverse of the card path: Google on, direct off, and the
                // direct link cleared to an empty string.
                if (response.has("error") && response.getInt("error") == 0) {

                    prefs.edit().putBoolean("sub_google", true).apply()
                    prefs.edit().putBoolean("sub_direct", false).apply()
                    prefs.edit().putString("sub_direct_link", "").apply()


                    if (response.has("msg") && response.getString("msg") != "") {
                        onVerifyResultReceived(true, response.getString("msg"))
                    }
                    else
                        onVerifyResultReceived(true,  getString(R.string.subscript_success))
                }
                else {
                    // Errors are joined with commas as in the card path and keep the user on this
                    // screen.
                    val arr = response.getJSONArray("error_msg")
                    val len = arr.length()
                    var msg = ""
                    for (i in 0 until len) {
                        if (msg != "")
                            msg += ", "
                        msg += arr.get(i)
                    }
                    onVerifyResultReceived(false, msg)
                }

                binding.progressBar.visibility = View.GONE
                locked = false
            },
            { error ->
                binding.progressBar.visibility = View.GONE
                onVerifyResultReceived(false, error.message.toString())
                locked = false
            })

        verifyReq.setRetryPolicy(
            DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        queue.add(verifyReq)
    }


    /**
     * Stage 1 sends the account fields, the device token and the language. The device token is an
     * empty string when RegId is unset. special is 1 only when IAPHelper's chosen subscription is
     * the special product.
     */
    private fun checkCredentials(){
        binding.progressBar.visibility = View.VISIBLE

        val regId = prefs.getString("RegId", "").toString()

        val params = JSONObject()
        params.put("stage", "1")
        params.put("email", email)
        params.put("firstname", firstName)
        params.put("lastname", lastName)
        params.put("p1", password)
        params.put("p2", confirmPassword)
        params.put("device_token", regId)
        params.put("lang", App.currentLang)

        if (iapHelper.currentSubscriptionToBuy == "soccerbuddy_special_subscription")
            params.put("special", 1)
        else params.put("special", 0)

        // Unless the Google radio is checked, the card fields go to the card endpoint. The
        // response handler makes the same choice again by re-reading the radio.
        val url = if (!binding.radioGoogle.isChecked) {
            params.put("number", _number)
            params.put("expire", _expire)
            params.put("code", _code)
            "https://app-vendor.example/ajax/buddy_stripe_reg_ajax.php"
        }
        else "https://app-vendor.example/ajax/buddy_google_reg_ajax.php"


        // Set before sending so that further taps return early. The error branches that keep the
        // user on this screen clear it again.
        locked = true

        val request = JsonObjectRequest(Request.Method.POST, url, params,
            { response ->
                Log.d("IAP: Register stage=1 response: ", response.toString())

                val errorCode = response.getInt("error")
                if (errorCode == 0) {
                    // Registration goes ahead when the user is new or user_banned is 1. Otherwise
                    // the existing account is sent to login with the user_exists text.
                    if (response.getInt("user_exists") == 0 || response.getInt("user_banned") == 1) {

                        if (!binding.radioGoogle.isChecked ) { //"direct"
                            verifyDirectPurchase(params)
                        }
                        else { //google
                            // The billing flow starts only if IAPHelper holds loaded product
                            // details; otherwise the lock is released and an error shown. Both
                            // closures receive this activity, and the purchase closure also
                            // receives the stage-1 params for the next stage.
                            if(!iapHelper.productDetailsHashMap.isEmpty())
                                iapHelper.launchBillingFlow(
                                    RegisterActivityVerifyPurchaseClosure(this, params),
                                    RegisterActivityUnlockClosure(this)
                                )
                            else {
                                locked = false
                                val msg = getString(R.string.err_google_sub)
                                Utils.showError(this, msg)
                            }
                        }

                    } else {
                        val msg = getString(R.string.user_exists)
                        goToLogin(msg)
                    }
                }
                else if (errorCode == 4 || errorCode == 5) {
                    val arr = response.getJSONArray("error_msg")
                    val len = arr.length()
                    var msg = ""
                    for (i in 0 until len) {
                        if (msg != "")
                            msg += ", "
                        msg += arr.get(i)
                    }
                    goToLogin(msg)
                }
                else {
                    // Any other code joins the error_msg entries, unlocks, and shows them in a
                    // dialog on this screen.
                    val arr = response.getJSONArray("error_msg")
                    var msg = ""
                    for (i in 0 until arr.length()) {
                        if (msg != "")
                            msg += ", "
                        msg += arr.get(i)
                    }
                    locked = false
                    Utils.showError(this, msg)
                }
                binding.progressBar.visibility = View.GONE
            },
            { error ->
                binding.progressBar.visibility = View.GONE
                // A network failure in stage 1 shows Volley's error message and releases the lock.
                Utils.showError(this, error.message.toString())
                locked = false
            })

        request.setRetryPolicy(
            DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        queue.add(request)
    }


}
