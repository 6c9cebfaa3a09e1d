@file:JvmName("UtilsKt")

package com.teldato.soccerbuddy

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

fun AppCompatActivity.getRootView(): View {
    return findViewById(android.R.id.content)
}

fun AppCompatActivity.isKeyboardOpen(mainView: View): Boolean {
    val r = Rect()

    val rootView: View = this.getRootView()
    rootView.getWindowVisibleDisplayFrame(r)
    val screenHeight: Int = mainView.rootView.height

    // r.bottom is the position above soft keypad or device button.
    // if keypad is shown, the r.bottom is smaller than that before.
    val keypadHeight = screenHeight - r.bottom
    return keypadHeight > screenHeight * 0.15
}

fun ObjectAnimator.stop() {
    this.pause()
    val btn = this.target as Button
    btn.setTextColor(Color.WHITE)
}

fun Fragment.hideKeyboard() {
    view?.let { activity?.hideKeyboard(it) }
}

fun Activity.hideKeyboard() {
    hideKeyboard(currentFocus ?: View(this))
}

fun Context.hideKeyboard(view: View) {
    val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}
