package com.teldato.soccerbuddy

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoginActivityUnSubscribeDirectClosure(receiver: Any) : FunctionReferenceImpl(1, receiver, LoginActivity::class.java, "unSubscribeDirect", "unSubscribeDirect(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(p0: String) {
        (receiver as LoginActivity).unSubscribeDirect(p0)
    }
}
