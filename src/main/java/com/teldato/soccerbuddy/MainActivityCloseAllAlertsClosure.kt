package com.teldato.soccerbuddy

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MainActivityCloseAllAlertsClosure(receiver: Any): FunctionReferenceImpl(0, receiver, MainActivity::class.java, "closeAllAlerts", "closeAllAlerts()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as MainActivity).closeAllAlerts()
    }
}
