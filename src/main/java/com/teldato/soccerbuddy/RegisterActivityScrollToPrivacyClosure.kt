/*
 * Ignores its string argument and smoothly scrolls the registration form so the privacy section's
 * top is visible.
 */
package com.teldato.soccerbuddy

import kotlin.jvm.internal.Lambda

internal class RegisterActivityScrollToPrivacyClosure(private val activity: RegisterActivity): Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) {
        activity.binding.scrollView.smoothScrollTo(0, activity.binding.privacyLayout.top)
    }
}
