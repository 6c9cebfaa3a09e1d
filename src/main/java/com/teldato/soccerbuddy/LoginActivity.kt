package com.teldato.soccerbuddy

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.teldato.soccerbuddy.databinding.LoginBinding
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : BaseActivity() {

    lateinit var binding: LoginBinding
    lateinit var prefs: SharedPreferences

    private lateinit var queue: RequestQueue
    private lateinit var caller: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = LoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        queue = Volley.newRequestQueue(this)
        prefs = getSharedPreferences("BuddyConfig", Context.MODE_PRIVATE)

        caller = if (intent.getStringExtra("caller") != null)
            intent.getStringExtra("caller")!!
        else ""

        val login = intent.getStringExtra("L")
        if (login != null && login != "") {
            binding.inputLoginEmail.setText(login)
        }
        val password = intent.getStringExtra("P")
        if (password != null && password != "") {
            binding.inputLoginPassword.setText(password)
        }
        val msg = intent.getStringExtra("Msg")
        if (msg != null && msg != "") {
            Utils.doDialogAction(this, msg)
        }

        binding.btnLogin.setOnClickListener { onLogin() }
    }

    private fun onLogin() {
        val email = binding.inputLoginEmail.text.toString()
        val password = binding.inputLoginPassword.text.toString()

        if (!Utils.checkEmail(email)) {
            Utils.showError(this, getString(R.string.err_email_invalid))
            return
        }
        if (password.isEmpty()) {
            Utils.showError(this, getString(R.string.err_pswd_empty))
            return
        }

        val request = LoginRequest(
            "https://buddyclub.example/vipclub/buddy_login.php", email, password, this,
            Response.Listener { response ->
                Log.d("Login response: ", response)
                binding.progressBar.visibility = View.GONE
                try {
                    onLoginResponse(JSONObject(response), email)
                } catch (e: JSONException) {
                    Utils.showError(this, getString(R.string.err_connection2))
                }
            },
            onError)
        send(request)
    }

    private val onError = Response.ErrorListener { error ->
        binding.progressBar.visibility = View.GONE
        Utils.showError(this, error.message.toString())
    }

    private fun send(request: StringRequest) {
        binding.progressBar.visibility = View.VISIBLE
        request.setRetryPolicy(
            DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        queue.add(request)
    }

    private fun onLoginResponse(response: JSONObject, email: String) {
        when (response.getInt("error")) {
            0 -> {
                val subDirect = response.optInt("sub_direct") == 1
                prefs.edit()
                    .putBoolean("logged", true)
                    .putString("userName", response.getString("firstname") + " " + response.getString("lastname"))
                    .putString("email", response.getString("email"))
                    .putBoolean("sub_google", response.optInt("sub_google") == 1)
                    .putBoolean("sub_direct", subDirect)
                    .putString("sub_direct_link", if (subDirect) response.optString("sub_direct_link") else "")
                    .apply()

                val intent = Intent(Utils.CUSTOM_EVENT_NAME)
                intent.putExtra("Logging", 1)
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

                if (caller != "Main")
                    startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
            2 -> Utils.doDialogAction(this, errorMessage(response), getString(R.string.subscribe), email,
                LoginActivitySubscribeAgainClosure(this)::invoke, getString(R.string.cancel))
            3 -> Utils.doDialogAction(this, errorMessage(response), getString(R.string.cancel_subscription), email,
                LoginActivityUnSubscribeDirectClosure(this)::invoke, getString(R.string.close))
            else -> Utils.showError(this, errorMessage(response))
        }
    }

    private fun errorMessage(response: JSONObject): String {
        val arr = response.getJSONArray("error_msg")
        var msg = ""
        for (i in 0 until arr.length()) {
            if (msg != "")
                msg += ", "
            msg += arr.get(i)
        }
        return msg
    }

    fun subscribeAgain(email: String) {
        val intent = Intent(this, RegisterActivity::class.java)
        intent.putExtra("emailText", email)
        if (caller == "Main")
            intent.putExtra("caller", caller)
        startActivity(intent)
        finish()
    }

    fun unSubscribeDirect(email: String) {
        val request = UnsubscribeDirectRequest(
            "https://buddyclub.example/ajax/buddy_unsubscribe_direct.php", this,
            Response.Listener { response ->
                Log.d("Unsubscribe direct response: ", response)
                binding.progressBar.visibility = View.GONE
                try {
                    val data = JSONObject(response)
                    if (data.getInt("error") == 0)
                        Utils.doDialogAction(this, data.getString("msg") + Utils.toLocalDate(data.getString("date")),
                            getString(R.string.close))
                    else Utils.showError(this, data.getString("error_msg"))
                } catch (e: JSONException) {
                    Utils.showError(this, getString(R.string.err_connection2))
                }
            },
            onError)
        send(request)
    }
}
