/*
 * Loads a server page into a WebView, sending device and locale details in a POST. On a settings
 * page it also adds JavaScript bridges for subscription actions. onCreate sets up the WebView,
 * restores the saved cookie, builds the form body and posts it; when the is_settings extra is "1"
 * it first registers the btnUnsubscribe and Android bridges. Those bridges either open an external
 * page or show a confirmation dialog whose callback is changeSubscription or doUnsubscribe. Each
 * of those two sends one Volley POST and reports success by a local broadcast of
 * com.teldato.soccerbuddy.CUSTOM_EVENT with Unsubscribe and UserMessage extras.
 */
package com.teldato.soccerbuddy

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.teldato.soccerbuddy.databinding.InfoBinding

import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject

/**
 * binding, webView, prefs and iapHelper are all assigned in onCreate, so changeSubscription and
 * doUnsubscribe need onCreate to have run before they are called.
 */
class InfoActivity : BaseActivity() {

    private lateinit var binding: InfoBinding
    private lateinit var webView: WebView
    private lateinit var btnUnsubscribe: Button
    private lateinit var prefs: SharedPreferences
    private lateinit var iapHelper: IAPHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = InfoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Fetched before the post body is built, because its purchaseToken decides whether
        // ptoken=1 is sent.
        iapHelper = IAPHelper.getInstance(this@InfoActivity)

        webView = findViewById<WebView>(R.id.webview)
        // JavaScript must be on for the page's scripts and for the bridges registered below to be
        // callable from the page.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(true)
        webView.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
        webView.settings.setLoadWithOverviewMode(true)
        webView.settings.setUseWideViewPort(true)

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        prefs = getSharedPreferences("BuddyConfig", Context.MODE_PRIVATE)
        val savedCookie = prefs.getString("Cookie", "")
        // The stored session cookie goes into the WebView's cookie store for the site's base URL
        // before the first load, so the POST below carries it; an empty stored value skips this
        // step.
        if (savedCookie != "") {
            cookieManager.setCookie("https://matchstats.example", savedCookie)
        }

        // With no url extra the stats page is loaded, so url is non-null by the postUrl call that
        // uses url!!.
        var url = intent.getStringExtra("url")
        if (url == null) {
            url = "https://matchstats.example/livebettingbot/stat.php"
        }
        binding.textTitle.text = intent.getStringExtra("caption")

        if (intent.hasExtra("is_settings")) {
            if (intent.getStringExtra("is_settings") == "1") {
                // Cleared each time the settings page opens, so the flag is true only after a save
                // made during this visit through onSettingsSaveClick.
                prefs.edit().putBoolean("toReload", false).apply()
                // Bridges called from the settings page's JavaScript
                webView.addJavascriptInterface(object : Any() {
                    // Bridge methods run on a WebView background thread, not the UI thread. oper
                    // "2" with a non-empty sub_direct_link opens that link in an external viewer.
                    // Any other oper, or an empty link, goes to Utils.doDialogAction with the
                    // cancel strings, the "cancel" tag and doUnsubscribe as callback.
                    @JavascriptInterface
                    fun performClick(oper: String) {
                        var directLink = prefs.getString("sub_direct_link", "")
                        if (oper == "2" && directLink != "") {
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(directLink))
                            startActivity(browserIntent)
                        } else {
                            Utils.doDialogAction(
                                this@InfoActivity,
                                getString(R.string.cancel_question),
                                getString(R.string.cancel_subscription),
                                "cancel",
                                ::doUnsubscribe,
                                getString(R.string.close)
                            )
                        }
                    }
                }, "btnUnsubscribe")
                // Second bridge object, reachable from page script under the name Android.
                webView.addJavascriptInterface(object : Any() {
                    @JavascriptInterface
                    fun onSettingsSaveClick() {
                        // Lets later code see that settings were saved on the page.
                        prefs.edit().putBoolean("toReload", true).apply()
                    }

                    @JavascriptInterface
                    fun onRestartSubscription() {
                        Log.d("IAP", "Restart Subscription")
                        // Opens the store's subscriptions page for the weekly premium SKU of this
                        // package, then closes this screen.
                        val uri = Uri.parse("https://play.google.com/store/account/subscriptions?sku=soccerbuddy_premium_week&package=com.teldato.soccerbuddy")
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = uri
                        startActivity(intent)
                        finish()
                    }

                    // Same dialog call as the revoke bridge below, differing only in its strings
                    // and the "cancel" tag; both pass changeSubscription as the callback.
                    @JavascriptInterface
                    fun onCancelSubscription() {
                        Utils.doDialogAction(
                            this@InfoActivity,
                            getString(R.string.cancel_question),
                            getString(R.string.cancel_subscription),
                            "cancel",
                            ::changeSubscription,
                            getString(R.string.close)
                        )
                    }

                    @JavascriptInterface
                    fun onRevokeSubscription() {
                        Utils.doDialogAction(
                            this@InfoActivity,
                            getString(R.string.revoke_question),
                            getString(R.string.revoke_subscription),
                            "revoke",
                            ::changeSubscription,
                            getString(R.string.close)
                        )
                    }
                }, "Android")
            }
        }

        // The progress bar shows from each page start until that page finishes; bringToFront keeps
        // it above the WebView.
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
                binding.progressBar.visibility = View.VISIBLE
                binding.progressBar.bringToFront()
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                binding.progressBar.visibility = View.GONE
                super.onPageFinished(view, url)
            }
        })

        val deviceToken = prefs.getString("RegId", "")

        // Example body:
        // device_app=buddy&lang=en&device_token=abc&ptoken=1&timezone=Europe/Paris&team=5.
        var postData = "device_app=buddy&lang=${App.currentLang}"
        if (deviceToken != "") {
            postData += "&device_token=$deviceToken"
        }

        // Only a flag is posted, never the token itself; any non-empty token adds ptoken=1.
        var token = iapHelper.purchaseToken
        if (token != "" && postData != "") {
            postData += "&ptoken=1"
        }

        val timezone = TimeZone.getDefault()
        postData += "&timezone=${timezone.id}"

        // The param extra is appended raw after "&", so it must already be in key=value form.
        if (intent.hasExtra("param")) {
            postData += "&" + intent.getStringExtra("param")
        }

        // postUrl sends the bytes of postData as the body of a POST to url.
        webView.postUrl(url!!, postData.toByteArray())

        binding.btnBack.setOnClickListener {
            finish()
        }
    }

    /**
     * Posts a JSON body with the current subscription id, purchase token and oper to the actions
     * endpoint. On success it closes the screen and broadcasts the server message; on failure it
     * toasts the error and hides the progress bar.
     */
    fun changeSubscription(oper: String) {
        this@InfoActivity.runOnUiThread(java.lang.Runnable {
            binding.progressBar.visibility = View.VISIBLE
        })
        // oper is the string handed over by the dialog callback and is echoed back in the
        // Unsubscribe extra of the broadcast.
        val body = JSONObject()
        body.put("packageName", "com.teldato.soccerbuddy")
        body.put("subscriptionId", iapHelper.currentUserSubscription)
        body.put("purchaseToken", iapHelper.purchaseToken)
        body.put("oper", oper)
        body.put("lang", App.currentLang)

        val request: JsonObjectRequest = JsonObjectRequest(
            Request.Method.POST,
            "https://matchstats.example/ajax/buddy_google_actions.php",
            body,
            Response.Listener { response ->
                Log.d("IAP change response: ", response.toString())
                // An optional date reply field is parsed with the pattern yyyy-MM-dd HH:mm:ss in
                // the EST zone and turned into a local date by Utils.toLocalDate.
                var dateEnd = ""
                if (response.has("date")) {
                    dateEnd = response.getString("date")
                    val timezone = TimeZone.getTimeZone("EST")
                    dateEnd =
                        Utils.toLocalDate(dateEnd, "yyyy-MM-dd HH:mm:ss", timezone)
                }
                // The message is msg with the date appended directly, e.g. "Active until " plus
                // the converted date; there is no separator.
                finish()

                var intent = Intent("com.teldato.soccerbuddy.CUSTOM_EVENT")
                intent.putExtra("Unsubscribe", oper)
                intent.putExtra("UserMessage", response.getString("msg") + dateEnd)
                LocalBroadcastManager.getInstance(this@InfoActivity).sendBroadcast(intent)
            },
            Response.ErrorListener { error ->
                Toast.makeText(
                    baseContext,
                    error.message.toString(),
                    Toast.LENGTH_LONG
                ).show()
                // The activity stays open on error, so the page is still there.
                Log.d("IAP changes ${oper} ", error.message.toString())
                this@InfoActivity.runOnUiThread(java.lang.Runnable {
                    binding.progressBar.visibility = View.INVISIBLE
                })
            }
        )

        // Initial timeout of 0 ms, together with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(
            DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.add(request)
    }

    /**
     * Posts form fields oper=1 and lang to the subscription endpoint, with the stored cookie as a
     * header, and passes the text reply to webCallback.
     */
    fun doUnsubscribe(s: String) {
        var requestQueue = Volley.newRequestQueue(this)

        fun webCallback(response: String) {
            // A non-JSON reply is treated as an error message
            var responseData = try {
                JSONObject(response.toString())
            } catch (e: JSONException) {
                JSONObject().put("error_msg", response)
            }

            // error is compared through toString, so a number 0 and a string "0" both count as
            // success. {"error":0,"msg":"Done"} succeeds, while {"error":1,"error_msg":"None"}
            // shows "None".
            if (responseData.has("error") && responseData.get("error").toString() == "0") {
                // Hides the page element with id sCancel using the page's own $ function; the null
                // callback ignores the result.
                webView.evaluateJavascript(
                    "(function() { $('#sCancel').hide(); })();",
                    null
                )

                // Shows msg if present, otherwise the unsubscribe1 string.
                Utils.showError(this, if (responseData.has("msg")) responseData.getString("msg") else getString(R.string.unsubscribe1))
                var dateEnd = ""
                if (responseData.has("date")) {
                    dateEnd = responseData.getString("date")
                    val timezone = TimeZone.getTimeZone("EST")
                    dateEnd =
                        Utils.toLocalDate(dateEnd, "yyyy-MM-dd HH:mm:ss", timezone)
                }

                // This path always tags the broadcast "revoke"; UserMessage is empty without msg,
                // otherwise msg followed by the converted date.
                var intent = Intent("com.teldato.soccerbuddy.CUSTOM_EVENT")
                intent.putExtra("Unsubscribe", "revoke")
                intent.putExtra("UserMessage", if (responseData.has("msg")) responseData.getString("msg") + dateEnd else "")
                LocalBroadcastManager.getInstance(this@InfoActivity).sendBroadcast(intent)
            } else {
                // For a non-JSON reply the fallback object put the raw text under error_msg, so
                // that text is shown as is.
                val msgData = responseData.getString("error_msg")
                Toast.makeText(this, msgData, Toast.LENGTH_LONG).show()
            }
        }

        var postRequest = object :
            StringRequest(Request.Method.POST, "https://matchstats.example/ajax/buddy_subscription_ajax.php",
                Response.Listener<String> { response -> webCallback(response) },
                Response.ErrorListener { error ->
                    Toast.makeText(
                        this,
                        "ERROR: " + error.message,
                        Toast.LENGTH_LONG
                    ).show()
                }) {
            // Sent form-encoded as the POST body.
            override fun getParams(): MutableMap<String, String>? {
                val params = HashMap<String, String>()
                params["oper"] = "1"
                params["lang"] = App.currentLang
                return params
            }

            // Adds the same BuddyConfig cookie that onCreate gave the WebView; a missing, null or
            // empty value sends no Cookie header.
            override fun getHeaders(): MutableMap<String, String>? {
                val headers = HashMap<String, String>()
                val sharedPref: SharedPreferences = getSharedPreferences(
                    "BuddyConfig", Context.MODE_PRIVATE)
                if (sharedPref.contains("Cookie")) {
                    val cookie = sharedPref.getString("Cookie", "")
                    if (cookie != "" && cookie != null) {
                        headers["Cookie"] = cookie
                    }
                }

                return headers
            }
        }

        // Same retry setup as changeSubscription.
        postRequest.setRetryPolicy(
            DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        requestQueue.add(postRequest)
    }
}
