/*
 * Builds a Volley POST whose form body carries the login screen's current email and password text,
 * a fixed app tag and the current language.
 */
package com.teldato.soccerbuddy

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class UnsubscribeDirectRequest(url: String, val activity: LoginActivity, listener: Response.Listener<String>, errorListener: Response.ErrorListener): StringRequest(
    Method.POST, url, listener, errorListener) {
	override fun getParams(): MutableMap<String, String>? {
		val map: MutableMap<String, String> = HashMap()
		// The fields are read whenever Volley calls getParams, not when the request is
		// constructed.
		map["email"] = activity.binding.inputLoginEmail.text.toString()
		map["pswd"] = activity.binding.inputLoginPassword.text.toString()
		map["device_app"] = "buddy"
		map["lang"] = App.currentLang
		return map
	}
}
