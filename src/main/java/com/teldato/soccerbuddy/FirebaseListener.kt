/*
 * Receives Firebase Cloud Messaging callbacks. When the token changes, it reports the old and new
 * registration tokens to the server and saves the new one under "RegId" in the "BuddyConfig"
 * preferences. When a data message arrives, it unpacks a JSON "signal_data" object from the
 * message's "data" field. A promo payload goes straight out as a local broadcast; any other signal
 * passes through broadcastIntent, which may post a system notification and then sends a local
 * "push" broadcast. Both paths use the same "com.teldato.soccerbuddy.CUSTOM_EVENT" action, so
 * in-app receivers get the data whether or not a notification was shown.
 */
package com.teldato.soccerbuddy

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

class FirebaseListener(): FirebaseMessagingService() {

    override fun onNewToken(token: String) {

        Log.d("INFO", "New TOKEN $token")
        // The previous token must be read before the new one is saved at the end of this method;
        // if no token was stored yet, it is sent as an empty string.
        val prefs = getSharedPreferences("BuddyConfig", MODE_PRIVATE)

        // send the new token to the server, together with the previous one
        val oldRegId = prefs.getString("RegId", "").toString()

        val queue = Volley.newRequestQueue(this)
        val url = "https://soccer-app.example/ajax/buddy_firebase_token_changed.php"

        val jsonObjReq = object : StringRequest(Method.POST, url,
            Response.Listener { response -> },
            Response.ErrorListener { error ->
                if (error.message != null && error.message != "") {
                    Log.d("FIREBASE NEW TOKEN ERROR:", error.message.toString())
                }
            })
        {
            // Volley calls this when it builds the request body; it uses the captured oldRegId, so
            // saving the new "RegId" later does not change the values sent.
            override fun getParams(): Map<String, String> {

                val params = HashMap<String, String>()
                params["old_token"] = oldRegId
                params["new_token"] = token
                params["device_app"] = "buddy"
                params["lang"] = App.currentLang

                return params
            }


        }

        jsonObjReq.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Adding request to the queue
        queue.add(jsonObjReq)

        // Saved at once without waiting for the server reply; the response body is ignored and a
        // failed request is only logged.
        prefs.edit().putString("RegId",  token).apply()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Only messages with a "data" key are handled, and that value must be a JSON string; a
        // value that fails to parse or lacks "signal_data" is dropped without logging.
        if(remoteMessage.data.keys.contains("data")) {
            val dataStr = remoteMessage.data["data"].toString()
            val dataJSON: JSONObject
            try {
                dataJSON = JSONObject(dataStr)
            } catch (e: org.json.JSONException) {
                return
            }

            if (!dataJSON.has("signal_data")) {
                return
            }
            try {
                val signalDataJSON: JSONObject = dataJSON.getJSONObject("signal_data")
                // A promo is only forwarded in-app as a string extra; it shows no notification and
                // skips broadcastIntent.
                if (signalDataJSON.has("promo")) {
                    val localIntent = Intent("com.teldato.soccerbuddy.CUSTOM_EVENT")
                    localIntent.putExtra("promo", signalDataJSON.get("promo").toString())
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent)
                } else if (dataStr != "") {
                    broadcastIntent(signalDataJSON)
                }
            } catch (e: org.json.JSONException) {
                // Catches a "signal_data" that is not an object and any JSONException thrown
                // inside broadcastIntent; the whole raw payload is logged.
                Log.d("PUSH error info: ", remoteMessage.data.toString())
            }
        }
    }

    @Throws(JSONException::class)
    private fun broadcastIntent(signalDataJSON: JSONObject) {
        // A notification is shown only when both "sport" and "text" exist; otherwise the signal
        // still goes out as the local broadcast at the end.
        if (signalDataJSON.has("sport") && signalDataJSON.has("text")) {
            // Maps feed sport codes to display names, e.g. "NHL" and "KHL" both become "HOCKEY";
            // unknown codes pass through unchanged and also become the channel name.
            val sportName = when (signalDataJSON.get("sport").toString()) {
                "AM_FOOTBALL" -> "AMERICAN FOOTBALL"
                "MLB" -> "BASEBALL"
                "KHL" -> "HOCKEY"
                "NHL" -> "HOCKEY"
                "TAB_TENNIS" -> "TABLE TENNIS"
                else -> signalDataJSON.get("sport").toString()
            }
            val title: String = getString(R.string.new_signal)
            signalDataJSON.put("title", title)
            var text: String = signalDataJSON.get("text").toString()
            //date
            val regexDate = "_.*_".toRegex(RegexOption.MULTILINE)
            val dateMatch = regexDate.find(text)
            if (dateMatch != null) {
                val dateStr: String = dateMatch.value.replace("_", "")
                text = regexDate.replace(text, Utils.toLocalDate(dateStr, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("America/New_York")))
                signalDataJSON.put("text", text)
                signalDataJSON.put("localGameDate", Utils.toLocalDate(dateStr, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("America/New_York"), "yyyy-MM-dd", false))

            }
            val notificationManager = getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            // pass the signal data to the main activity
            val mainActivityIntent = Intent(this, MainActivity::class.java)
            // The enriched JSON, with title and converted text, is the "openPush" extra delivered
            // when the notification is tapped.
            mainActivityIntent.putExtra("openPush", signalDataJSON.toString())

            val stackBuilder = TaskStackBuilder.create(this)
            stackBuilder.addNextIntentWithParentStack(mainActivityIntent)
            // Request code 0 is shared by every notification, so FLAG_UPDATE_CURRENT rewrites the
            // extras of the existing PendingIntent with this signal's data.
            val flag: Int = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            val mainAppIntent = stackBuilder.getPendingIntent(0, flag)

            // One channel per sport name, e.g. "TABLE TENNIS" gives "TABLETENNIS_id"; creating a
            // channel whose id already exists does not add a second one.
            val notificationChannelId = (sportName + "_id").replace(" ", "")


            val notificationChannel = NotificationChannel(
                notificationChannelId,
                sportName,
                NotificationManager.IMPORTANCE_DEFAULT
            )

            // Configure the notification channel.
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.enableVibration(true)

            notificationManager.createNotificationChannel(notificationChannel)

            // The "default" id given here is overridden by setChannelId below, so the sport
            // channel is the one used.
            val notificationBuilder = NotificationCompat.Builder(this, "default")
            notificationBuilder
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.push_logo)
                .setChannelId(notificationChannelId)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(mainAppIntent)


            val notification = notificationBuilder.build()

            val sharedPref =  getSharedPreferences("BuddyConfig", MODE_PRIVATE)
            // The counter starts at 0, so the first notification gets id 1. Each notification gets
            // a new id and so does not replace earlier ones; the counter is saved only after
            // notify.
            val currentId = sharedPref.getInt("pushId", 0)
            val uniqueID = currentId + 1

            notificationManager.notify(uniqueID, notification)

            sharedPref.edit().putInt("pushId", uniqueID).apply()
        }

        // Runs for every non-promo signal, with or without a notification, and carries the JSON as
        // enriched above.
        val localIntent = Intent("com.teldato.soccerbuddy.CUSTOM_EVENT")
        localIntent.putExtra("push", signalDataJSON.toString())
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent)
    }


}
