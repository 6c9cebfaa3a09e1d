/*
 * Provides shared helpers for the app's screens: fixed configuration strings, custom-layout
 * dialogs, email checking, date reformatting, language switching and soft-keyboard handling. Both
 * dialog builders inflate R.layout.custom_dialog, size its window on newer platforms, fill the
 * message and up to three buttons, then show it only while the hosting activity is not finishing.
 * Keyboard detection works by comparing the visible window frame with the root view height.
 * getKeyboardListener uses that check on each layout pass and scrolls a ScrollView only when the
 * keyboard state changes. The context-bound helpers expect an Activity, because they cast the
 * context to read window metrics or the finishing state.
 */
package com.teldato.soccerbuddy

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.text.Html
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * Holds only a companion object, so every member is reached as Utils.X without creating an
 * instance.
 */
class Utils {
    companion object {
        /** Constants */
        const val PACKAGE_NAME: String = "com.teldato.soccerbuddy"
        const val DOMAIN: String = "https://tipsapp.example"
        /**
         * Built from DOMAIN at compile time, so changing DOMAIN also changes this URL and
         * SP_CONTRARIANBETS_URL.
         */
        const val SP_MAIN_URL: String = "$DOMAIN/soccerbuddy_app/"
        const val CUSTOM_EVENT_NAME: String = "$PACKAGE_NAME.CUSTOM_EVENT"
        const val SP_CONTRARIANBETS_URL: String = "$DOMAIN/vipclub/buddy_contrarianbets.php"
        /**
         * The SharedPreferences file name; forceLocale writes the chosen language under the key
         * "Lang" in this file.
         */
        const val sharedFileName: String = "BuddyConfig"

        const val ENGLISH: String = "en"
        const val SPANISH: String = "es"
        /**
         * A mutable list built once for the whole process, so any code that changes it changes it
         * for every caller.
         */
        val ENABLED_LANGUAGES: ArrayList<String> = arrayListOf(ENGLISH, SPANISH)

        /** Subscriptions */
        const val SUBSCRIPTION_WEEK: String = "soccerbuddy_premium_week"
        const val SPECIAL_SUBSCRIPTION_WEEK: String = "soccerbuddy_special_subscription"
        const val PROPERTY_PRICE: String = "Price"
        const val PROPERTY_PRICE_SPECIAL: String = "Price_special"
        const val PROPERTY_TOKEN: String = "RegId"
        const val PROPERTY_PUSH_CHOICE: String = "NotificationRule"
        const val DEVICE_APP: String = "buddy"

        /** Public functions */
        fun showError(context: Context, msg: String) {
            // Not cancelable, so the OK button is the only way to close this dialog.
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(false)
            dialog.setContentView(R.layout.custom_dialog)

            // Window metrics are read only on API R and later; on older versions the layout's own
            // width applies. For example, a 1200 px wide window gives 1080, which is used as is,
            // while 1600 gives 1440, which is capped at 1150.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    val displayWidth = (context as Activity).windowManager.currentWindowMetrics.bounds.width() * 0.9
                    //Cap the dialog width on wide screens
                    if (displayWidth >= 1300)
                        dialog.window?.setLayout(1150, ViewGroup.LayoutParams.WRAP_CONTENT)
                    else
                        dialog.window?.setLayout(displayWidth.roundToInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                } catch (e: UnsupportedOperationException) {
                }
            }
            val text = dialog.findViewById<TextView>(R.id.textMessage)
            text.text = msg
            // The error colour marks this dialog apart from doDialogAction, which uses
            // DarkDarkBlue.
            text.setTextColor(context.resources.getColor(R.color.colorError, context.theme))

            val btnOk = dialog.findViewById<TextView>(R.id.btnDialogOk)
            btnOk.text = context.resources.getString(R.string.okey)
            btnOk.setOnClickListener { dialog.dismiss() }
            val btnCancel = dialog.findViewById<TextView>(R.id.btnDialogCancel)
            btnCancel.visibility = View.GONE
            val btnNeutral = dialog.findViewById<TextView>(R.id.btnDialogNeutral)
            btnNeutral.visibility = View.GONE
            // Showing a dialog on a finishing activity can fail, and a BadTokenException thrown by
            // show() is swallowed, so the dialog may simply not appear.
            if (!(context as Activity).isFinishing) {
                try {
                    dialog.show()
                } catch (e: WindowManager.BadTokenException) {
                }
            }
        }

        /**
         * Returns the shown dialog, or null when the activity is finishing or show() failed, so
         * callers must handle null. The cancel button only dismisses, the OK button passes
         * positivParams to onPositiveClick, and the neutral button runs onNeutralClick before
         * dismissing.
         */
        fun doDialogAction(context: Context,
                           msg: String,
                           positivBtnName: String = context.resources.getString(R.string.okey),
                           positivParams: String = "",
                           onPositiveClick: ((String) -> Unit) = {},
                           negativBtnName: String = "",
                           neutralBtnName: String = "",
                           onNeutralClick: (() -> Unit) = {}
        ): Dialog? {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(false)
            dialog.setContentView(R.layout.custom_dialog)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    val displayWidth = (context as Activity).windowManager.currentWindowMetrics.bounds.width() * 0.9
                    //Cap the dialog width on wide screens
                    if (displayWidth >= 1300)
                        dialog.window?.setLayout(1150, ViewGroup.LayoutParams.WRAP_CONTENT)
                    else
                        dialog.window?.setLayout(displayWidth.roundToInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                } catch (e: UnsupportedOperationException) {
                }
            }
            val text = dialog.findViewById<TextView>(R.id.textMessage)
            // The message is parsed as HTML, so callers can pass markup such as bold or line
            // breaks, and a literal angle bracket in msg must be escaped.
            text.text = Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT)
            text.setTextColor(context.resources.getColor(R.color.DarkDarkBlue, context.theme))

            val btnOk = dialog.findViewById<TextView>(R.id.btnDialogOk)
            btnOk.text = positivBtnName
            btnOk.setOnClickListener {
                if (onPositiveClick != {}) {
                    onPositiveClick(positivParams)
                }
                dialog.dismiss()
            }
            val btnCancel = dialog.findViewById<TextView>(R.id.btnDialogCancel)
            // An empty name hides the button. With the defaults, only the OK button shows.
            if (negativBtnName == "") {
                btnCancel.visibility = View.GONE
            } else {
                btnCancel.visibility = View.VISIBLE
                btnCancel.text = negativBtnName
                btnCancel.setOnClickListener {
                    dialog.dismiss()
                }
            }
            val btnNeutral = dialog.findViewById<TextView>(R.id.btnDialogNeutral)
            if (neutralBtnName == "") {
                btnNeutral.visibility = View.GONE
            } else {
                btnNeutral.visibility = View.VISIBLE
                btnNeutral.text = neutralBtnName
                btnNeutral.setOnClickListener {
                    onNeutralClick()
                    dialog.dismiss()
                }
            }
            if (!(context as Activity).isFinishing) {
                try {
                    dialog.show()
                } catch (e: WindowManager.BadTokenException) {
                    return null
                }
                return dialog
            }
            return null
        }

        /**
         * An empty string returns false before the pattern runs.
         */
        fun checkEmail(email: String): Boolean {
            return email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        /**
         * Converts a date string from srcDateFormat into dstDateFormat in the device's default
         * time zone. When addTimeZone is true, it appends the device zone id.
         */
        fun toLocalDate(
            value: String,
            srcDateFormat: String = "yyyy-MM-dd HH:mm:ss",
            srcTimeZone: TimeZone = TimeZone.getTimeZone("UTC"),
            dstDateFormat: String = "MMM d, yyyy hh:mm a ",
            addTimeZone: Boolean = true
        ): String {
            var timeZone = srcTimeZone
            var dstDate = ""
            // Values without a 'T' are read in America/New_York instead of srcTimeZone. For
            // example, "2024-01-05 10:00:00" is taken as New York time, while
            // "2024-01-05T10:00:00" keeps UTC.
            if(!value.contains('T'))
                timeZone = TimeZone.getTimeZone("America/New_York")
            // The 'T' is replaced so that ISO-style values match the space-separated default
            // pattern.
            val dateValue = value.replace('T', ' ')
            val srcSdf = SimpleDateFormat(srcDateFormat)
            srcSdf.timeZone = timeZone
            val dstSdf = SimpleDateFormat(dstDateFormat)
            try {
                // dstSdf has no time zone set, so its output is in the device's default zone.
                dstDate = dstSdf.format(srcSdf.parse(dateValue)!!)
                if (!addTimeZone)
                    return dstDate
                // The default pattern ends in a space, so the zone id reads as a separate word,
                // for example "Jan 5, 2024 03:00 PM Europe/Madrid".
                return dstDate + TimeZone.getDefault().id
            } catch (e: ParseException) {
            }
            // Reached only after a ParseException, so an unparsable value returns an empty string.
            return dstDate
        }

        fun getKeyboardListener(activity: AppCompatActivity, sView: ScrollView, scrollTo: View, errorView: TextView? = null): ViewTreeObserver.OnGlobalLayoutListener {
            return object: ViewTreeObserver.OnGlobalLayoutListener {
                /**
                 * Captured when the listener is created, so the first layout pass acts only if the
                 * keyboard state has changed since then.
                 */
                private var lastState:Boolean = activity.isKeyboardOpen(sView)

                override fun onGlobalLayout() {
                    val isOpen = activity.isKeyboardOpen(sView)
                    // Global layout fires often, so scrolling happens only on open/closed
                    // transitions.
                    if (isOpen == lastState)
                        return
                     if (isOpen) {
                        //Scroll so the target view is visible above the keyboard
                         sView.smoothScrollBy(0, scrollTo.top)
                        // An errorView tagged with the Int 1 keeps its text, and any other error
                        // text is cleared when the keyboard opens.
                        if (errorView?.tag != 1)
                            errorView?.text = ""
                     } else {
                         //Keyboard was closed, scroll back to the top
                         sView.smoothScrollTo(0,0)
                     }
                    lastState = isOpen
                }
            }
        }

        /**
         * Saves the language, then changes the application's shared Configuration object in place
         * and returns a new context built from it. The caller must use the returned context for
         * resources in the new language.
         */
        fun forceLocale(context: Context, newLang: String): Context {
            val sharedFile = context.getSharedPreferences(Utils.sharedFileName, Context.MODE_PRIVATE)
            sharedFile.edit().putString("Lang", newLang).apply()

            val config: Configuration = context.applicationContext.resources.configuration
            config.setLocale(Locale(newLang))
            //Update the config dynamically
            return context.applicationContext.createConfigurationContext(config)
        }
    }
}

fun AppCompatActivity.getRootView(): View {
    return findViewById(android.R.id.content)
}

/**
 * The keyboard counts as open when the hidden strip below the visible frame is more than 15% of
 * the root height. For example, a height of 2000 with r.bottom of 1200 gives 800, which is more
 * than 300, so it returns true.
 */
fun AppCompatActivity.isKeyboardOpen(mainView: View): Boolean {
    val r = Rect()

    val rootView: View = this.getRootView()
    rootView.getWindowVisibleDisplayFrame(r)
    // Uses the window root of mainView, not the content view from getRootView, as the full height.
    val screenHeight: Int = mainView.rootView.height

    // r.bottom is the position above soft keypad or device button.
    // if keypad is shown, the r.bottom is smaller than that before.
    val keypadHeight = screenHeight - r.bottom
    return keypadHeight > screenHeight * 0.15
}

/**
 * Pauses rather than cancels, so the animation can resume. It assumes the target is a Button and
 * resets its text to white.
 */
fun ObjectAnimator.stop() {
    this.pause()
    val btn = this.target as Button
    btn.setTextColor(Color.WHITE)
}

/**
 * Does nothing when the fragment has no view or is not attached to an activity.
 */
fun Fragment.hideKeyboard() {
    view?.let { activity?.hideKeyboard(it) }
}

/**
 * Falls back to a new, unattached View when nothing has focus, so a view is always passed on.
 */
fun Activity.hideKeyboard() {
    hideKeyboard(currentFocus ?: View(this))
}

/**
 * Hides the soft keyboard for the window that the given view's token belongs to.
 */
fun Context.hideKeyboard(view: View) {
    val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}
