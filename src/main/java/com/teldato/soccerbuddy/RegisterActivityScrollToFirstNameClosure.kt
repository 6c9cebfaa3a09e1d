/*
 * Ignores its string argument and smoothly scrolls the registration form to bring the first-name
 * input's top into view.
 */
package com.teldato.soccerbuddy

import kotlin.jvm.internal.Lambda

internal class RegisterActivityScrollToFirstNameClosure(private val activity: RegisterActivity): Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) {
        activity.binding.scrollView.smoothScrollTo(0, activity.binding.inputFirstName.top)
    }
}
