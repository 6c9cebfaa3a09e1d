package com.teldato.soccerbuddy

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoginActivitySubscribeAgainClosure(receiver: Any) : FunctionReferenceImpl(1, receiver, LoginActivity::class.java, "subscribeAgain", "subscribeAgain(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(p0: String) {
        (receiver as LoginActivity).subscribeAgain(p0)
    }
}
