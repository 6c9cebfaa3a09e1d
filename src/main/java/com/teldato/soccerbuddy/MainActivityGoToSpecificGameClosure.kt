package com.teldato.soccerbuddy

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MainActivityGoToSpecificGameClosure(receiver: Any): FunctionReferenceImpl(1, receiver, MainActivity::class.java, "goToSpecificGame", "goToSpecificGame(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(p0: String) {
        (receiver as MainActivity).goToSpecificGame(p0)
    }
}
