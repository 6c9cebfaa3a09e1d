/*
 * On launch, shows the splash screen and on the first run records the install referrer and the
 * first-launch time. It then makes sure a Firebase messaging token is stored before calling
 * checkUserSession. That method posts the token, language and any referrer to a server endpoint
 * along with the stored Cookie header. It copies pricing, payment, subscription and login flags
 * from the JSON reply into the "BuddyConfig" preferences, then opens MainActivity or LockActivity.
 * A failed token fetch, an unparsable reply or a network error each ends in a dialog whose action
 * closes the activity, and the last two also offer an email to support.
 */
package com.teldato.soccerbuddy

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.RemoteException
import android.util.Log
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ShareCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

class IntroActivity : BaseActivity() {
    /**
     * Firebase registration token, cached in preferences under "RegId"; an empty value means it is
     * not yet known, and checkUserSession does nothing while it is empty.
     */
    var token = ""
    /**
     * Install referrer string, filled only on a first run when the referrer service answers OK; it
     * is sent to the server only when non-empty.
     */
    var referrerUrl = ""
    lateinit var splashLayout : ConstraintLayout
    lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen is called before super.onCreate so the splash screen is in place
        // before the activity is created.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.intro)
        prefs = getSharedPreferences("BuddyConfig", MODE_PRIVATE)
        splashLayout = findViewById(R.id.splashLayout)
        // A missing "appFirstLaunch" key marks the first run, so the referrer lookup is attempted
        // once per install data.
        if (!prefs.contains("appFirstLaunch")) {
            val referrerClient = InstallReferrerClient.newBuilder(this).build()
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            var response: ReferrerDetails? = null
                            try {
                                response = referrerClient.installReferrer
                                response?.let {
                                    referrerUrl = it.installReferrer
                                }
                            } catch (e: RemoteException) {
                                e.printStackTrace()
                            }
                            // Only the OK branch stores the referrer, and the stored value stays
                            // empty if the lookup threw; other response codes store nothing.
                            prefs.edit().putString("referrerUrl", referrerUrl).apply()
                        }
                    }
                    // The connection is closed whatever the response code was.
                    referrerClient.endConnection()
                }

                override fun onInstallReferrerServiceDisconnected() {
                    // If the service drops, it reconnects with this same listener.
                    referrerClient.startConnection(this)
                }
            })
            // The key is written right after starting the connection rather than in the callback,
            // so a failed or still-pending referrer lookup is not retried on later launches.
            prefs.edit().putLong("appFirstLaunch", Date().time).apply()
        }
        token = prefs.getString("RegId","").toString()

        // A new token is fetched only when none is cached; the listener runs asynchronously, so
        // the session check starts only after the token has been saved.
        if (token == "") {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
              if (!task.isSuccessful) {
                  // On failure the dialog action finishes the activity, so the session check is
                  // never reached.
                  Utils.doDialogAction(this, getString(R.string.err_fail1) + "\n" + task.exception?.message, getString(R.string.close), "", { finish() })
                  return@addOnCompleteListener
              }
              token = task.result.toString()
              prefs.edit().putString("RegId",token).apply()
              //checking user session
              checkUserSession()
            }
        } else {
            //checking user session
            checkUserSession()
        }
    }

    /**
     * Set once a request is queued and never reset, so each IntroActivity instance sends at most
     * one session request.
     */
    private var inCheckSession = false

    private fun checkUserSession()
    {
        if (token == "") return
        if (inCheckSession) return

        inCheckSession = true

        val queue = Volley.newRequestQueue(this)
        val url = "https://buddyclub.example/vipclub/buddy_android_app.php"
        // The token is re-read from preferences so the request uses the stored value.
        token = getSharedPreferences("BuddyConfig", MODE_PRIVATE).getString("RegId","").toString()
        // Captured for use inside the anonymous request, where this refers to the StringRequest.
        val activity = this

        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener { response ->
                Log.d("INFO response",response.toString())
                var dataRetrieved = JSONObject()
                try {
                    // Any body that is not a JSON object lands in the catch.
                    dataRetrieved = JSONObject(response.toString())
                } catch (e: JSONException) {
                    // The dialog is queued through the layout's message queue; its action opens an
                    // email chooser to support and then finishes.
                    splashLayout.post {
                        val msg =
                            activity.getString(R.string.err_connection2) + "\n" + activity.getString(
                                R.string.mailto
                            )
                        val n = activity.getString(R.string.close)
                        Utils.doDialogAction(activity, msg, n, "", {
                            val shareIntent = ShareCompat.IntentBuilder(activity)
                                .setType("message/rfc822")
                                .addEmailTo("support@buddyclub.example")
                                .setSubject(activity.getString(R.string.err_starting))
                                .setText(activity.getString(R.string.err_response))
                                .setChooserTitle(activity.getString(R.string.send_email))
                            shareIntent.startChooser()
                            activity.finish()
                        })
                    }
                    // Returns early, so no preferences change and no navigation happens.
                    return@Listener
                }

                // Each field overwrites its preference on every reply, and a missing or empty
                // price falls back to a built-in string; for example, a reply without
                // "contract_price" stores "7.99" under "Price".
                if (dataRetrieved.has("contract_price") && dataRetrieved.getString("contract_price") != "") activity.prefs.edit().putString("Price",dataRetrieved.getString("contract_price")).apply()
                else activity.prefs.edit().putString("Price","7.99").apply()
                if (dataRetrieved.has("contract_price_special") && dataRetrieved.getString("contract_price_special") != "") activity.prefs.edit().putString("Price_special",dataRetrieved.getString("contract_price_special")).apply()
                else activity.prefs.edit().putString("Price_special","3.49").apply()
                // A flag becomes true only when the field is present and equals integer 1; for
                // example, "direct_pay":0 or a missing field stores false.
                if (dataRetrieved.has("direct_pay") && dataRetrieved.getInt("direct_pay") == 1) activity.prefs.edit().putBoolean("directPay",true).apply()
                else activity.prefs.edit().putBoolean("directPay",false).apply()
                if (dataRetrieved.has("lb_access") && dataRetrieved.getInt("lb_access") == 1) activity.prefs.edit().putBoolean("lb_access",true).apply()
                else activity.prefs.edit().putBoolean("lb_access",false).apply()
                //subscription
                if (dataRetrieved.has("sub_direct") && dataRetrieved.getInt("sub_direct") == 1) {
                    activity.prefs.edit().putBoolean("sub_direct", true).apply()
                    if (dataRetrieved.has("sub_direct_link") && dataRetrieved.getString(
                            "sub_direct_link"
                        ) != ""
                    ) activity.prefs.edit().putString(
                        "sub_direct_link",
                        dataRetrieved.getString("sub_direct_link")
                    ).apply()
                    else activity.prefs.edit().putString("sub_direct_link", "").apply()
                } else {
                    // With direct subscription off, the link is cleared so no link from an earlier
                    // reply remains.
                    activity.prefs.edit().putBoolean("sub_direct", false).apply()
                    activity.prefs.edit().putString("sub_direct_link", "").apply()
                }
                if (dataRetrieved.has("sub_google") && dataRetrieved.getInt("sub_google") == 1) activity.prefs.edit().putBoolean("sub_google",true).apply()
                else activity.prefs.edit().putBoolean("sub_google",false).apply()

                // The value is compared as a string, so both 1 and "1" count as logged in.
                if (dataRetrieved.has("is_logged_in") && dataRetrieved["is_logged_in"].toString() == "1")
                {
                    activity.prefs.edit().putBoolean("logged", true).apply()
                    intent = Intent(activity, MainActivity::class.java)
                } else {
                    activity.prefs.edit().putBoolean("logged", false).apply()
                    // Clearing Cookie means getHeaders sends no Cookie header on the next check.
                    activity.prefs.edit().putString("Cookie", "").apply()
                    intent = Intent(activity, LockActivity::class.java)
                }

                // Finishing removes the splash screen from the back stack, so back does not return
                // to it.
                activity.startActivity(intent)
                activity.finish()
            },
            Response.ErrorListener { error ->

                var msg = error.message
                // Volley errors such as timeouts may carry no message, so a fixed timeout text is
                // used instead.
                if (msg == null || msg == "") {
                    msg = activity.getString(R.string.err_request_timeout)
                }

                activity.splashLayout.post {
                    val headM =
                        activity.getString(R.string.err_fail1) + "\n" + msg
                    val n = activity.getString(R.string.close)
                    // The dialog action opens an email chooser prefilled with the error text, then
                    // finishes the activity.
                    Utils.doDialogAction(activity, headM, n, "", {
                        val shareIntent = ShareCompat.IntentBuilder(activity)
                            .setType("message/rfc822")
                            .addEmailTo("support@buddyclub.example")
                            .setSubject(activity.getString(R.string.err_timeout))
                            .setText(msg)
                            .setChooserTitle(activity.getString(R.string.send_email))
                        shareIntent.startChooser()
                        activity.finish()
                    })
                }
            }) {
            // These are the form fields of the POST body: device_app and oper are fixed, and lang
            // comes from App.currentLang.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["device_token"] = token
                params["device_app"] = "buddy"
                params["oper"] = "1"
                params["lang"] = App.currentLang
                if (referrerUrl != "") {
                    params["referrerUrl"] = referrerUrl
                }
                return params
            }

            // The stored cookie is sent only when the key exists and holds a non-empty value;
            // otherwise the headers map stays empty.
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                if (activity.prefs.contains("Cookie")) {
                    var c = activity.prefs.getString("Cookie","")
                    if (c == "" || c == null) return headers
                    headers["Cookie"] = c
                }
                return headers
            }
        }

        // The request uses Volley's default timeout, retry count and backoff multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        queue.add(stringRequest)

    }
}
