package com.teldato.soccerbuddy

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.text.Html
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("BuddyConfig", Context.MODE_PRIVATE)
    private val games = "https://sportsdata.example/soccerbuddy_app/"
    private val push = """{"text":"Goal chance","sport":"SOCCER","id":"7","localGameDate":"2026-12-10"}"""

    private val started = ArrayList<ActivityController<MainActivity>>()

    @After
    fun tearDown() {
        App.currentLang = "en"
        started.forEach { it.destroy() }
    }

    private fun start(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).also { started.add(it) }.setup().get()

    private fun MainActivity.menu(): View {
        findViewById<View>(R.id.btnMenu).performClick()
        return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
    }

    private fun MainActivity.tap(id: Int) = menu().findViewById<View>(id).performClick()

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun MainActivity.web() = shadowOf(findViewById<WebView>(R.id.webView))

    private fun MainActivity.bridge(method: String, vararg args: Any) {
        val bridge = web().getJavascriptInterface("MainBuddy")
        bridge.javaClass.methods.first { it.name == method }.invoke(bridge, *args)
    }

    private fun event(vararg extras: Pair<String, Any>) {
        val intent = Intent(Utils.CUSTOM_EVENT_NAME)
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    @Test
    fun gamesPageCarriesTheSessionAndTellsTheLoggedState() {
        prefs.edit().putString("Cookie", "PHPSESSID=abc; path=/").apply()
        val activity = start()
        assertTrue(CookieManager.getInstance().getCookie("https://sportsdata.example").contains("PHPSESSID=abc"))
        val view = activity.findViewById<WebView>(R.id.webView)
        val client = activity.web().webViewClient
        client.onPageStarted(view, games, null)
        assertTrue(activity.findViewById<View>(R.id.progressBar).visibility == View.VISIBLE)
        client.onPageFinished(view, games)
        assertFalse(activity.findViewById<View>(R.id.progressBar).visibility == View.VISIBLE)
        assertEquals("(function() { return has_locked; })();", activity.web().lastEvaluatedJavascript)
        activity.web().lastEvaluatedJavascriptCallback.onReceiveValue("0")
        assertTrue(prefs.getBoolean("logged", false))
        activity.web().lastEvaluatedJavascriptCallback.onReceiveValue("1")
        assertFalse(prefs.getBoolean("logged", true))
        assertFalse(activity.menu().shown(R.id.mnSettings))

        client.onReceivedHttpError(view, null, WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null))
        assertEquals(activity.getString(R.string.err_connection) + activity.getString(R.string.or) + "Server Error", latestMessage())

        val fromPush = start(Intent(context, MainActivity::class.java).putExtra("openPush", push))
        fromPush.web().webViewClient.onPageFinished(view, games)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("reload_games_list({\"sport\":\"SOCCER\", \"date\":\"2026-12-10\", \"gameId\":\"7\", \"complete\": fill_leagues_func})",
            fromPush.web().lastEvaluatedJavascript)
        fromPush.goToSpecificGame("""{"sport":"SOCCER","id":"7 \"B\"","localGameDate":"2026-12-10"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("""reload_games_list({"sport":"SOCCER", "date":"2026-12-10", "gameId":"7 \"B\"", "complete": fill_leagues_func})""",
            fromPush.web().lastEvaluatedJavascript)
    }

    @Test
    fun filterButtonTogglesThePagesFilter() {
        val activity = start()
        val filter = activity.findViewById<View>(R.id.btnFilter)
        filter.performClick()
        assertEquals("ShowFilterPopup();", activity.web().lastEvaluatedJavascript)
        filter.performClick()
        assertEquals("HideFilterPopup();", activity.web().lastEvaluatedJavascript)
        filter.performClick()
        activity.bridge("onFilterClosed")
        filter.performClick()
        assertEquals("ShowFilterPopup();", activity.web().lastEvaluatedJavascript)
    }

    @Test
    fun notificationPermissionIsAskedOnceAndRemembered() {
        val activity = start()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0])
        activity.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(-1, prefs.getInt("NotificationRule", 0))
        activity.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, prefs.getInt("NotificationRule", 0))
        assertNull(shadowOf(start()).lastRequestedPermission)
    }

    @Test
    fun menuShowsWhatTheUserMayOpen() {
        val guest = start().menu()
        assertFalse(guest.shown(R.id.mnSettings) || guest.shown(R.id.mnExport) || guest.shown(R.id.mnGetOur))
        assertEquals("Sign in", guest.findViewById<TextView>(R.id.textUserName).text.toString())

        prefs.edit().putBoolean("logged", true).putBoolean("lb_access", true).putString("userName", "Anna Berg").apply()
        val member = start().menu()
        assertTrue(member.shown(R.id.mnSettings) && member.shown(R.id.mnExport) && member.shown(R.id.mnGetOur))
        assertEquals("Anna Berg", member.findViewById<TextView>(R.id.textUserName).text.toString())
    }

    @Test
    fun menuItemsOpenTheirPages() {
        val activity = start()
        activity.tap(R.id.accountData)
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals("Main", login.getStringExtra("caller"))
        for ((id, url) in listOf(R.id.mnHelp to "https://sportsdata.example/soccerbuddy_app/help.php",
                R.id.mnGetOur to "https://sportsdata.example/apps", R.id.mnSubscriptions to "https://sportsdata.example/vipclub/buddy_app/settings.php")) {
            activity.tap(id)
            assertEquals(url, shadowOf(activity).nextStartedActivity.getStringExtra("url"))
        }

        prefs.edit().putBoolean("sub_google", true).apply()
        activity.tap(R.id.mnSubscriptions)
        assertEquals("https://play.google.com/store/account/subscriptions?sku=&package=com.teldato.soccerbuddy",
            shadowOf(activity).nextStartedActivity.dataString)
        prefs.edit().putBoolean("sub_direct", true).putString("sub_direct_link", "https://buddyclub.example/manage?id=1").apply()
        activity.tap(R.id.mnSubscriptions)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://buddyclub.example/manage?id=1", browser.dataString)

        prefs.edit().putBoolean("logged", true).apply()
        activity.tap(R.id.textUserName)
        assertEquals("1", shadowOf(activity).nextStartedActivity.getStringExtra("is_settings"))
    }

    @Test
    fun menuActionsDriveTheGamesPage() {
        val activity = start()
        activity.tap(R.id.mnValueBets)
        assertEquals("goToValueBets();", activity.web().lastEvaluatedJavascript)
        activity.tap(R.id.mnExport)
        assertEquals("(function() { exportToXLSX(); })();", activity.web().lastEvaluatedJavascript)
        activity.tap(R.id.mnHome)
        assertEquals("(function() { window.scrollTo(0,0); })();", activity.web().lastEvaluatedJavascript)
        activity.tap(R.id.mnContrarian)
        assertFalse(activity.findViewById<View>(R.id.btnFilter).visibility == View.VISIBLE)
        activity.tap(R.id.mnExport)
        activity.tap(R.id.mnValueBets)
        activity.tap(R.id.mnExport)
        assertEquals("goToValueBets();", activity.web().lastEvaluatedJavascript)
        activity.tap(R.id.mnHome)
        assertTrue(activity.findViewById<View>(R.id.btnFilter).visibility == View.VISIBLE)
    }

    @Test
    fun spanishItemRestartsTheGamesInSpanish() {
        val activity = start()
        activity.tap(R.id.idSpanish)
        val restart = shadowOf(activity).nextStartedActivity
        assertTrue(activity.isFinishing)
        assertEquals("es", App.currentLang)
        val menu = start(restart).menu()
        assertEquals("es", prefs.getString("Lang", ""))
        assertEquals("Iniciar sesión", menu.findViewById<TextView>(R.id.textUserName).text.toString())
        assertTrue(menu.shown(R.id.idCheckEs))
        assertFalse(menu.shown(R.id.idCheckEn))
    }

    @Test
    fun exportIsSavedAndOffered() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val activity = start()
        activity.bridge("onFilterChanged", "SOCCER", "2026-12-10")
        val data = "data:application/octet-stream;base64," + Base64.getEncoder().encodeToString("sheet".toByteArray())
        activity.bridge("getBase64FromBlobData", data)
        val folder = File(activity.getExternalFilesDir(null), "Documents")
        assertEquals("sheet", File(folder, "buddy_SOCCER-2026-12-10.xlsx").readText())
        val view = shadowOf(activity).nextStartedActivity
        assertEquals("content://com.teldato.soccerbuddy.fileprovider/documents/buddy_SOCCER-2026-12-10.xlsx", view.dataString)

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.bridge("getBase64FromBlobData", data)
        assertTrue(File(folder, "buddy_SOCCER-2026-12-10-v1.xlsx").exists())
        assertEquals("The file buddy_SOCCER-2026-12-10-v1.xlsx was saved in Documents.", ShadowToast.getTextOfLatestToast())

        activity.bridge("onUnlock")
        assertEquals(RegisterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.bridge("onLoggedChanged", true)
        assertTrue(activity.menu().shown(R.id.mnSettings))
    }

    @Test
    fun eventsReachTheGamesScreen() {
        val activity = start()
        prefs.edit().putBoolean("logged", false).putString("Cookie", "PHPSESSID=new").putString("userName", "Anna Berg").apply()
        event("Logging" to 1)
        assertTrue(prefs.getBoolean("logged", false))
        assertTrue(CookieManager.getInstance().getCookie("https://sportsdata.example").contains("PHPSESSID=new"))

        event("Unsubscribe" to "cancel", "UserMessage" to "Cancelled until Friday")
        assertEquals("Cancelled until Friday", latestMessage())
        assertTrue(prefs.contains("Cookie"))
        event("Unsubscribe" to "revoke", "UserMessage" to "Revoked")
        assertFalse(prefs.contains("Cookie"))

        event("push" to push)
        click(R.id.btnDialogOk)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.web().lastEvaluatedJavascript.startsWith("reload_games_list({\"sport\":\"SOCCER\""))
        event("push" to push)
        event("push" to push)
        val alerts = ShadowDialog.getShownDialogs().takeLast(2)
        assertEquals(activity.getString(R.string.cancel_all_messages), alerts[1].findViewById<TextView>(R.id.btnDialogNeutral).text)
        click(R.id.btnDialogNeutral)
        assertFalse(alerts[0].isShowing || alerts[1].isShowing)
    }

    @Test
    fun specialOfferAfterFiveDaysAtMostEveryThreeDays() {
        val day = 24 * 60 * 60 * 1000L
        prefs.edit().putLong("appFirstLaunch", Date().time - 6 * day).apply()
        val activity = start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(Html.fromHtml(activity.getString(R.string.offer3), Html.FROM_HTML_MODE_COMPACT).toString(), latestMessage())
        click(R.id.btnDialogOk)
        val register = shadowOf(activity).nextStartedActivity
        assertTrue(register.getBooleanExtra("special", false))
        assertEquals("soccerbuddy_special_subscription", IAPHelper.getInstance(activity).currentSubscriptionToBuy)
        IAPHelper.getInstance(activity).currentSubscriptionToBuy = Utils.SUBSCRIPTION_WEEK

        val shown = ShadowDialog.getShownDialogs().size
        for (rule in listOf(0L to false, 6 * day to true, day to false)) {
            prefs.edit().putLong("lastTimeShowOffer", Date().time - rule.first).putBoolean("logged", rule.second)
                .putLong("appFirstLaunch", Date().time - (if (rule.second) 6 else 1) * day).apply()
            start()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        }
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }
}
