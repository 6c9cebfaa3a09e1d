package com.teldato.soccerbuddy

import kotlin.jvm.internal.Lambda

internal class RegisterActivityUnlockClosure(private val activity: RegisterActivity): Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        activity.locked = false
    }
}
