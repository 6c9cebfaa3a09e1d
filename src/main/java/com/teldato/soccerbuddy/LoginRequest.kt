/*
 * Sends the login email, password, fixed app tag, a JSON-result flag and the current language as a
 * Volley POST form. When the response arrives, it saves the session cookie to the login activity's
 * preferences before the body goes to the listener.
 */
package com.teldato.soccerbuddy

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class LoginRequest(url: String, val email: String, val password:String, val activity: LoginActivity, listener: Response.Listener<String>, errorListener: Response.ErrorListener): StringRequest(Method.POST, url, listener, errorListener) {
    override fun getParams(): MutableMap<String, String>? {
        val map: MutableMap<String, String> = HashMap()
        map["emailaddress"] = email
        map["password"] = password
        map["device_app"] = "buddy"
        map["json_result"] = "1"
        map["lang"] = App.currentLang
        return map
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        // Keep the PHP session cookie from the response headers for later requests
        var str = ""
        val allHeaders = response.allHeaders

        if (allHeaders != null)
        {
            for (header in allHeaders) {
                // The last matching header wins. For example,
                // Header[name=Set-Cookie,value=PHPSESSID=abc; path=/] is reduced to PHPSESSID=abc;
                // path=/.
                if(header.toString().contains("PHPSESSID")) {
                    str = header.toString()
                        .replace("Set-Cookie", "set-cookie")
                        .replace("Header", "header")
                        .replace("header[name=set-cookie,value=","")
                        .replace("]","")
                }}}
        // This runs even when no header matched, so a response without PHPSESSID overwrites the
        // stored cookie with an empty string.
        activity.prefs.edit().putString("Cookie", str).apply()
        return super.parseNetworkResponse(response)
    }
}
