/*
 * Function reference that forwards its single string argument to makeSpecialOffer on the receiver,
 * which must be a MainActivity.
 */
package com.teldato.soccerbuddy

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MainActivityOnSpecialOfferCheckClosure(receiver: Any): FunctionReferenceImpl(1, receiver, MainActivity::class.java, "makeSpecialOffer", "makeSpecialOffer(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(p0: String) {
        (receiver as MainActivity).makeSpecialOffer(p0)
    }
}
