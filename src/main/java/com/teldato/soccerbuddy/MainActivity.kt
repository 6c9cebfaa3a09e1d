/*
 * Hosts the main screen as a WebView that loads a remote games page by POSTing device details, and
 * links that page to native menus, login state, file exports and notifications. Page script calls
 * back through the MainBuddy JavaScript interface. Native code drives the page with
 * evaluateJavascript calls such as the filter toggles, exportToXLSX and reload_games_list. Login
 * state arrives from the page, from local broadcasts and from SharedPreferences, and each path
 * goes through useLoggedValue, which rewrites the popup menu and stores the flag. The activePage
 * and postData fields record which page was last loaded and with what body, so menu actions and
 * reloads reuse them.
 */
package com.teldato.soccerbuddy

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.teldato.soccerbuddy.databinding.MainBinding

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Base64
import java.util.Date
import java.util.TimeZone
import java.util.Vector

import org.json.JSONException
import org.json.JSONObject

class MainActivity : BaseActivity() {

    private lateinit var binding: MainBinding
    private lateinit var broadcastReceiver: BroadcastReceiver
    private lateinit var cookieManager: CookieManager
    private lateinit var iapHelper: IAPHelper
    /**
     * Tracks whether the page's filter popup is open, so btnFilter alternates between
     * ShowFilterPopup and HideFilterPopup; page script resets it through onFilterClosed.
     */
    private var isFilterOpen: Boolean = false
    private lateinit var mainMenu: PopupWindow
    lateinit var prefs: SharedPreferences
    /**
     * Form body of the last POST, reused by the login broadcast, the revoke broadcast and onResume
     * to reload with the same parameters.
     */
    private var postData = ""
    /**
     * Holds GamesList or ContrarianBets; onHome only scrolls, and onExport only exports, while it
     * is GamesList.
     */
    private var activePage = ""
    /**
     * Push dialogs kept for closeAllAlerts; Vector's methods are synchronized.
     */
    private val alertsArr: Vector<Dialog> = Vector()

    /**
     * Last sport and date reported by the page through onFilterChanged; together they form the
     * exported file name.
     */
    private var currentSport = ""
    private var currentDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        iapHelper = IAPHelper.getInstance(this)
        prefs = getSharedPreferences("BuddyConfig", Context.MODE_PRIVATE)
        // Cleared on each creation; onResume reloads the page only while this flag is true.
        prefs.edit().putBoolean("toReload", false).apply()
        val regId = prefs.getString("RegId", "").toString()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // NotificationRule stays 0 until a permission result is stored (1 granted, -1 denied),
            // so once any result arrives the prompt is not requested again; request code 1 is
            // matched in onRequestPermissionsResult.
            if (prefs.getInt("NotificationRule", 0) == 0) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        1
                    )
                }
            }
        }
        // Must be built before useLoggedValue, which looks up views inside the menu's content
        // view.
        mainMenu = setMainMenu() /*create main menu*/
        val lbAccess = prefs.getBoolean("lb_access", false)
        // The apps entry shows only when lb_access is stored as true.
        mainMenu.contentView.findViewById<View>(R.id.mnGetOur).visibility =
            if (lbAccess) View.VISIBLE else View.GONE
        useLoggedValue(prefs.getBoolean("logged", false))

        val btnMenu = findViewById<ImageView>(R.id.btnMenu)
        btnMenu.setOnClickListener {
            // Places the popup 40 pixels below the toolbar; measuredHeight is read at click time,
            // after layout has run.
            val toolBarHeight = findViewById<LinearLayout>(R.id.toolbar).measuredHeight + 40
            mainMenu.showAtLocation(btnMenu, Gravity.NO_GRAVITY, 0, toolBarHeight)
        }

        binding.webView.settings.apply {
            javaScriptEnabled = true
            setSupportZoom(true)
            binding.webView.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        // Remote debugging of page content is on only when the app is flagged debuggable.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // A stored session cookie is put into the WebView's cookie store before the first POST.
        var cookie = prefs.getString("Cookie", "").toString()
        if (cookie != "") {
            cookieManager.setCookie("https://sportsdata.example", cookie)
        }

        // Methods in this object are callable from page script as MainBuddy; WebView calls them on
        // a background thread, not the main thread.
        binding.webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun onUnlock() {
                // An unlock request from the page opens registration, tagged with caller Main.
                val intent = Intent(this@MainActivity, RegisterActivity::class.java)
                intent.putExtra("caller", "Main")
                startActivity(intent)
            }

            @JavascriptInterface
            fun onLoggedChanged(isLogged: Boolean) {
                useLoggedValue(isLogged)
            }

            @JavascriptInterface
            fun onFilterChanged(sport: String, date: String) {
                // Only stored here; the values are read later when an export file is named.
                currentSport = sport
                currentDate = date
            }

            @JavascriptInterface
            fun onFilterClosed() {
                isFilterOpen = false
            }

            @JavascriptInterface
            fun getBase64FromBlobData(base64Data: String) {
                if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                    val root = getExternalFilesDir(null)
                    val filesFolder = File(root, "Documents")
                    var fileName = ""
                    if (!filesFolder.exists()) {
                        filesFolder.mkdirs()
                    }
                    // Finds the first unused name. With sport soccer and date today it tries
                    // buddy_soccer-today.xlsx, then buddy_soccer-today-v1.xlsx, -v2 and so on
                    // while earlier ones exist.
                    var idx = 0
                    while (true) {
                        fileName = if (idx == 0) {
                            "/buddy_" + currentSport + "-" + currentDate + ".xlsx"
                        } else {
                            "/buddy_" + currentSport + "-" + currentDate + "-v" + idx + ".xlsx"
                        }
                        val currFile = File(filesFolder, fileName)
                        if (!currFile.exists()) break
                        idx++
                    }
                    val convertedFile = File(filesFolder, fileName)
                    // Sport and date come from page script, so the canonical path must stay below
                    // Documents. A name that resolves elsewhere, for example through .., stops
                    // here with an error.
                    if (!isInsideFolder(filesFolder, convertedFile)) {
                        Utils.showError(this@MainActivity, getString(R.string.err_saving_file))
                        return
                    }

                    /*try saving to file*/
                    val b64Decoder = Base64.getDecoder()
                    // Strips the data URL prefix, if present, before decoding; what remains must
                    // be valid base64.
                    val decoded = b64Decoder.decode(base64Data.replaceFirst("data:application/octet-stream;base64,",""))
                    try {
                        convertedFile.createNewFile()
                        // Passing false for append makes the stream overwrite, though the loop has
                        // already chosen an unused name.
                        val fStream = FileOutputStream(convertedFile, false)
                        fStream.write(decoded)
                        fStream.flush()
                        fStream.close()
                    } catch (e: IOException) {
                        Utils.showError(this@MainActivity, getString(R.string.err_saving_file))
                        e.printStackTrace()
                    }

                    /*show file*/
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The file is shared as a content URI; the authority has to match a
                    // FileProvider declared for this package.
                    val uri = FileProvider.getUriForFile(
                        applicationContext,
                        packageName + ".fileprovider",
                        convertedFile
                    )
                    intent.setDataAndType(uri, "application/vnd.ms-excel")
                    // The read grant lets the viewing app open the content URI.
                    intent.flags =
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // With no app to view it, the file name is shown without its leading slash
                        // in a long toast; Html.fromHtml renders any markup in the file_saved
                        // string.
                        val readyFileName = fileName.substring(1)
                        val toastMsg = getString(R.string.file_saved, readyFileName)
                        Toast.makeText(
                            this@MainActivity,
                            Html.fromHtml(toastMsg, Html.FROM_HTML_MODE_LEGACY),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    Utils.showError(this@MainActivity, getString(R.string.err_saving_file))
                }
            }
        }, "MainBuddy")

        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The progress bar is raised above the WebView for each page load.
                binding.progressBar.visibility = View.VISIBLE
                binding.progressBar.bringToFront()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                binding.progressBar.visibility = View.GONE
                // Each finished load re-reads the login state from the page.
                getLogged()
                // A launch from a notification carries openPush; its JSON is replayed through
                // goToSpecificGame after every finished load while the intent holds that extra.
                val onPush = intent.hasExtra("openPush")
                if (onPush) {
                    val json = intent.getStringExtra("openPush")
                    goToSpecificGame(json.toString())
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                // Only responses with a non-empty reason phrase produce an error dialog.
                if (errorResponse != null) {
                    if ((errorResponse.reasonPhrase != "")) {
                        val error = getString(R.string.err_connection) + getString(R.string.or) + errorResponse.reasonPhrase
                        Utils.showError(this@MainActivity, error)
                    }
                }
            }
        }
        // Example body: device_app=buddy&timezone=Europe/Madrid&lang=es, with &device_token=...
        // added only when a RegId is stored.
        postData = "device_app=buddy&timezone=" + TimeZone.getDefault().id + "&lang=" + App.currentLang
        if (regId != "") {
            postData += "&device_token=$regId"
        }
        binding.webView.postUrl("https://sportsdata.example/soccerbuddy_app/", postData.toByteArray())
        activePage = "GamesList"

        // Each incoming intent is checked for three extras in turn, so one intent carrying several
        // of them runs every matching block.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.hasExtra("Logging")) {
                    // A value of 1 means a login finished elsewhere: old cookies are cleared, the
                    // newly stored cookie is reapplied and the games page reloads with the saved
                    // body.
                    if (intent.getIntExtra("Logging", 0) == 1) {
                        useLoggedValue(true)
                        cookieManager.removeAllCookies { }
                        cookie = prefs.getString("Cookie", "").toString()
                        if (cookie != "") {
                            cookieManager.setCookie("https://sportsdata.example", cookie)
                        }
                        binding.webView.postUrl("https://sportsdata.example/soccerbuddy_app/", postData.toByteArray())
                    }
                }
                if (intent.hasExtra("Unsubscribe")) {
                    val msg = intent.getStringExtra("UserMessage").toString()
                    Utils.doDialogAction(
                        this@MainActivity,
                        msg,
                        getString(R.string.close)
                    )
                    // After the message dialog, revoke also deletes the stored session cookie,
                    // reloads the games page and resets activePage.
                    if (intent.getStringExtra("Unsubscribe") == "revoke") {
                        if (prefs.contains("Cookie")) {
                            prefs.edit().remove("Cookie").apply()
                        }
                        cookieManager.removeAllCookies(null)
                        binding.webView.post {
                            binding.webView.postUrl("https://sportsdata.example/soccerbuddy_app/", postData.toByteArray())
                        }
                        activePage = "GamesList"
                    }
                }
                if (intent.hasExtra("push")) {
                    Log.d("PUSH: ", intent.getStringExtra("push").toString())
                    val push: JSONObject
                    // Malformed push JSON is dropped without a dialog.
                    try {
                        push = JSONObject(intent.getStringExtra("push").toString())
                    } catch (e: JSONException) {
                        return
                    }
                    var text = push.get("text").toString()
                    val go = getString(R.string.go_to_game)
                    val cancel = getString(R.string.cancel)
                    val cancelAll = getString(R.string.cancel_all_messages)
                    var pushObject = intent.getStringExtra("push").toString()
                    // The go action passes the raw push string to goToSpecificGame, and cancel all
                    // runs closeAllAlerts.
                    val dialog = Utils.doDialogAction(
                        this@MainActivity,
                        text,
                        go,
                        pushObject,
                        this@MainActivity::goToSpecificGame,
                        cancel,
                        cancelAll,
                        this@MainActivity::closeAllAlerts
                    )
                    // Only dialogs that Utils returned are tracked, so closeAllAlerts can dismiss
                    // them later.
                    if (dialog != null) {
                        alertsArr.add(dialog)
                    }
                }
            }
        }
        // Listens only for this action, and only for broadcasts sent through LocalBroadcastManager
        // in this app.
        val filter = IntentFilter("com.teldato.soccerbuddy.CUSTOM_EVENT")
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter)

        binding.btnFilter.setOnClickListener {
            // The flag flips as soon as the script is sent, not when the page confirms.
            if (!isFilterOpen) {
                binding.webView.evaluateJavascript("ShowFilterPopup();", null)
                isFilterOpen = true
            } else {
                binding.webView.evaluateJavascript("HideFilterPopup();", null)
                isFilterOpen = false
            }
        }

        // The special offer check runs 7000 ms after creation.
        Handler(Looper.getMainLooper())
            .postDelayed({
                onSpecialOfferCheck()
            }, 7000)
    }

    /**
     * Appending the separator stops a sibling such as DocumentsX from passing the prefix test. A
     * failure to resolve canonical paths counts as outside.
     */
    private fun isInsideFolder(folder: File, file: File): Boolean {
        return try {
            file.canonicalPath.startsWith(folder.canonicalPath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * For signed-out users at least 5 days (432,000,000 ms) after appFirstLaunch, shows a
     * subscribe offer no more than once per 3 days (259,200,000 ms). A missing appFirstLaunch
     * reads as 0, so the age equals the current epoch time and the test passes. The special
     * subscription id is set on iapHelper whenever the 5-day test passes, even when the 3-day gap
     * blocks the dialog.
     */
    private fun onSpecialOfferCheck() {
        val logged = prefs.getBoolean("logged", false)
        if (!logged) {
            val currDate = Date().time
            val firstDate = prefs.getLong("appFirstLaunch", 0)
            val diff = currDate - firstDate
            if (diff >= 5 * 24 * 60 * 60 * 1000) {  //5 days
                val lastSpecialOfferDate = prefs.getLong("lastTimeShowOffer", 0)
                val currSubscription = "soccerbuddy_special_subscription"
                iapHelper.currentSubscriptionToBuy = currSubscription //set special subscription id for IAPhelper
                val diffOffer = currDate - lastSpecialOfferDate
                if (diffOffer >= 3 * 24 * 60 * 60 * 1000) { //3 days = 72 hrs
                    // Stamped before the dialog opens, so the 3-day window restarts even if the
                    // user cancels.
                    prefs.edit().putLong("lastTimeShowOffer", Date().time).apply()
                    val msg = getString(R.string.offer3)
                    Utils.doDialogAction(
                        this@MainActivity,
                        msg,
                        getString(R.string.subscribe),
                        "special",
                        this@MainActivity::makeSpecialOffer,
                        getString(R.string.cancel)
                    )
                }
            }
        }
    }

    /**
     * Callback from the offer dialog; only the value special adds the special flag for
     * RegisterActivity.
     */
    fun makeSpecialOffer(specialOffer: String) {
        val intent = Intent(this@MainActivity, RegisterActivity::class.java)
        if (specialOffer == "special") {
            intent.putExtra("special", true)
        }
        intent.putExtra("caller", "Main")
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the billing connection, then unregisters the receiver; a failing unregister is only
        // logged.
        iapHelper.endConnection()
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the menu from stored login state each time the screen comes back.
        useLoggedValue(prefs.getBoolean("logged", false))
        val toReload = prefs.getBoolean("toReload", false)
        if (toReload) {
            binding.webView.postUrl("https://sportsdata.example/soccerbuddy_app/", postData.toByteArray())
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 1 is the notification request from onCreate. An empty result counts as denied,
        // which also stops any later prompt.
        if (requestCode == 1) {
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                prefs.edit().putInt("NotificationRule", 1).apply()
            } else {
                prefs.edit().putInt("NotificationRule", -1).apply()
            }
        }
    }

    /**
     * Moves the page to the game named in a push payload. The JSON must have sport, id and
     * localGameDate, or getString throws. JSONObject.quote turns each value into a quoted JS
     * string literal and escapes any quotes or backslashes inside it, so sport soccer is embedded
     * as "soccer". Posting to the WebView runs the script on its own thread.
     */
    fun goToSpecificGame(jsonGame: String) {
        val json = JSONObject(jsonGame)
        val sport = json.getString("sport")
        val gameId = json.getString("id")
        val localGameDate = json.getString("localGameDate")
        val js = "reload_games_list({\"sport\":${JSONObject.quote(sport)}, \"date\":${JSONObject.quote(localGameDate)}, \"gameId\":${JSONObject.quote(gameId)}, \"complete\": fill_leagues_func})"
        binding.webView.post {
            binding.webView.evaluateJavascript(js, null)
        }
    }

    /**
     * Dismisses only dialogs still showing, then drops every tracked dialog.
     */
    fun closeAllAlerts() {
        for (alert in alertsArr) {
            if (alert.isShowing) {
                alert.dismiss()
            }
        }
        alertsArr.clear()
    }

    /**
     * Inflates the user menu into a focusable, outside-touchable popup, so a tap elsewhere
     * dismisses it; marks the current language and wires each entry to its handler.
     */
    private fun setMainMenu(): PopupWindow {
        val inflater = (this.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        val menuView = inflater.inflate(R.layout.user_menu, binding.idMainLayout, false)
        val popupMenu = PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val checkEn = menuView.findViewById<ImageView>(R.id.idCheckEn)
        val checkEs = menuView.findViewById<ImageView>(R.id.idCheckEs)
        val currLang = App.currentLang
        // A language other than en or es leaves both checkmarks as inflated.
        if (currLang == "en") {
            checkEn.visibility = View.VISIBLE
            checkEs.visibility = View.GONE
        } else if (currLang == "es") {
            checkEs.visibility = View.VISIBLE
            checkEn.visibility = View.GONE
        }

        menuView.findViewById<View>(R.id.accountData).setOnClickListener { onAccountDataClick() }
        menuView.findViewById<View>(R.id.textUserName).setOnClickListener { onAccountDataClick() }
        menuView.findViewById<View>(R.id.mnHome).setOnClickListener { onHome() }
        menuView.findViewById<View>(R.id.mnValueBets).setOnClickListener { onValueBets() }
        menuView.findViewById<View>(R.id.mnExport).setOnClickListener { onExport() }
        menuView.findViewById<View>(R.id.mnContrarian).setOnClickListener { onContrarian() }
        menuView.findViewById<View>(R.id.mnGetOur).setOnClickListener { onGetOur() }
        menuView.findViewById<View>(R.id.mnSettings).setOnClickListener { onSettings() }
        menuView.findViewById<View>(R.id.mnSubscriptions).setOnClickListener { onSubscriptions() }
        menuView.findViewById<View>(R.id.mnHelp).setOnClickListener { onHelp() }
        menuView.findViewById<View>(R.id.idEnglish).setOnClickListener { onChangeLanguage("en") }
        menuView.findViewById<View>(R.id.idSpanish).setOnClickListener { onChangeLanguage("es") }

        popupMenu.animationStyle = R.style.popup_window_animation
        popupMenu.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        popupMenu.isFocusable = true
        popupMenu.isOutsideTouchable = true
        popupMenu.elevation = 20.0F
        return popupMenu
    }

    /**
     * Ignores the current language and any value missing from Utils.ENABLED_LANGUAGES. Otherwise
     * it sets App.currentLang and restarts this activity with its own intent and no transition
     * animation, so the new instance rebuilds the menu and reloads with the new lang value.
     */
    private fun onChangeLanguage(value: String) {
        if (value == App.currentLang) return
        if (Utils.ENABLED_LANGUAGES.indexOf(value) == -1) return
        App.currentLang = value
        var idCheckEn = mainMenu.contentView.findViewById<ImageView>(R.id.idCheckEn)
        var idCheckEs = mainMenu.contentView.findViewById<ImageView>(R.id.idCheckEs)
        idCheckEn.visibility = if (value == "en") View.VISIBLE else View.GONE
        idCheckEs.visibility = if (value == "es") View.VISIBLE else View.GONE
        mainMenu.dismiss()
        startActivity(intent)
        finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Signed-in users go to settings, others to login.
     */
    private fun onAccountDataClick() {
        val logged = prefs.getBoolean("logged", false)
        if (logged) {
            onSettings()
        } else {
            goToLogin()
        }
    }

    /**
     * Rewrites the menu for the login state and stores it as logged. Settings and export show only
     * when signed in. Subscriptions shows when sub_google is true, or else when sub_direct is true
     * with a non-empty sub_direct_link.
     */
    private fun useLoggedValue(logged: Boolean) {
        val userNameView = mainMenu.contentView.findViewById<TextView>(R.id.textUserName)
        if (!logged) {
            mainMenu.contentView.findViewById<View>(R.id.mnSettings).visibility = View.GONE
            mainMenu.contentView.findViewById<View>(R.id.mnExport).visibility = View.GONE
            userNameView.text = getString(R.string.sign_in)
            userNameView.isClickable = true
            mainMenu.contentView.findViewById<TextView>(R.id.textEmail).text = getString(R.string.not_logged)
        } else {
            mainMenu.contentView.findViewById<View>(R.id.mnSettings).visibility = View.VISIBLE
            mainMenu.contentView.findViewById<View>(R.id.mnExport).visibility = View.VISIBLE
            val userName = prefs.getString("userName", "User").toString()
            userNameView.text = userName
            userNameView.isClickable = false
            val email = prefs.getString("email", "email").toString()
            mainMenu.contentView.findViewById<TextView>(R.id.textEmail).text = email
        }
        prefs.edit().putBoolean("logged", logged).apply()
        val visible = if (prefs.getBoolean("sub_google", false)) View.VISIBLE else View.GONE
        mainMenu.contentView.findViewById<View>(R.id.mnSubscriptions).visibility = visible
        if (visible != View.VISIBLE) {
            val subDirect = prefs.getBoolean("sub_direct", false)
            val subDirectLink = prefs.getString("sub_direct_link", "")
            if (subDirect && subDirectLink != "") {
                mainMenu.contentView.findViewById<View>(R.id.mnSubscriptions).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Reads the page's has_locked global. evaluateJavascript returns the result JSON-encoded, so 1
     * or false counts as signed out and any other value, such as true, counts as signed in.
     */
    private fun getLogged() {
        binding.webView.evaluateJavascript("(function() { return has_locked; })();") { value ->
            val logged = ! (value == "1" || value == "false")
            useLoggedValue(logged)
            prefs.edit().putBoolean("logged", logged).apply()
        }
    }

    private fun goToLogin() {
        mainMenu.dismiss()
        val intent = Intent(this@MainActivity, LoginActivity::class.java)
        intent.putExtra("caller", "Main")
        startActivity(intent)
    }

    /**
     * On the games list it only scrolls to the top. From another page it rebuilds the body, shows
     * the filter button again and reloads the games list.
     */
    private fun onHome() {
        mainMenu.dismiss()
        if (activePage == "GamesList") {
            binding.webView.evaluateJavascript("(function() { window.scrollTo(0,0); })();", null)
        } else {
            postData = "device_app=buddy&timezone=" + TimeZone.getDefault().id
            val regId = prefs.getString("RegId", "").toString()
            if (regId != "") {
                postData = postData + "&device_token=$regId"
            }
            binding.btnFilter.visibility = View.VISIBLE
            binding.webView.postUrl("https://sportsdata.example/soccerbuddy_app/", postData.toByteArray())
            activePage = "GamesList"
        }
    }

    private fun onValueBets() {
        binding.webView.evaluateJavascript("goToValueBets();", null)
        mainMenu.dismiss()
    }

    /**
     * Export runs only while the games list is loaded.
     */
    private fun onExport() {
        mainMenu.dismiss()
        if (activePage == "GamesList") {
            binding.webView.evaluateJavascript("(function() { exportToXLSX(); })();", null)
        }
    }

    /**
     * Loads the contrarian bets page with a freshly built body, hides the filter button and
     * records the page in activePage.
     */
    private fun onContrarian() {
        mainMenu.dismiss()
        postData = "device_app=buddy&timezone=" + TimeZone.getDefault().id + "&lang=" + App.currentLang
        val regId = prefs.getString("RegId", "").toString()
        if (regId != "") {
            postData += "&device_token=$regId"
        }
        binding.btnFilter.visibility = View.GONE
        binding.webView.postUrl("https://sportsdata.example/vipclub/buddy_contrarianbets.php", postData.toByteArray())
        activePage = "ContrarianBets"
    }

    /**
     * Opens InfoActivity with a caption and the page it should show.
     */
    private fun onGetOur() {
        mainMenu.dismiss()
        val intent = Intent(this@MainActivity, InfoActivity::class.java)
        intent.putExtra("caption", getString(R.string.menu_apps))
        intent.putExtra("url", "https://sportsdata.example/apps")
        startActivity(intent)
    }

    private fun onSettings() {
        mainMenu.dismiss()
        val intent = Intent(this@MainActivity, InfoActivity::class.java)
        intent.putExtra("caption", getString(R.string.menu_notifications));
        intent.putExtra("is_settings", "1");
        intent.putExtra("url", "https://sportsdata.example/vipclub/buddy_app/settings.php");
        startActivity(intent)
    }

    /**
     * A direct subscription link takes priority over the store subscriptions page, and with
     * neither, settings open instead. The store link names iapHelper.currentUserSubscription and
     * this package.
     */
    private fun onSubscriptions() {
        val subDirect = prefs.getBoolean("sub_direct", false)
        val subGoogle = prefs.getBoolean("sub_google", false)
        val subDirectLink = prefs.getString("sub_direct_link", "")
        if (subDirect && subDirectLink != "") {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(subDirectLink))
            startActivity(browserIntent)
        } else if (subGoogle) {
            try {
                val appPackageName = "com.teldato.soccerbuddy"
                val androidMarketURL =
                    "https://play.google.com/store/account/subscriptions?sku=${iapHelper.currentUserSubscription}&package=${appPackageName}"
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(androidMarketURL)))
            } catch (e: ActivityNotFoundException) {
                Utils.showError(this, getString(R.string.err_open_google_play))
                e.printStackTrace()
            }
        } else {
            onSettings()
        }
    }

    private fun onHelp() {
        mainMenu.dismiss()
        val intent = Intent(this@MainActivity, InfoActivity::class.java)
        intent.putExtra("caption", getString(R.string.menu_help))
        intent.putExtra("url", "https://sportsdata.example/soccerbuddy_app/help.php")
        startActivity(intent)
    }
}
