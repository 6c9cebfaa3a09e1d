/*
 * Captures a JSON parameter object at construction and passes each purchase it receives, together
 * with those parameters, to the registration activity's verifyPurchase.
 */
package com.teldato.soccerbuddy

import com.android.billingclient.api.Purchase
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal class RegisterActivityVerifyPurchaseClosure(private val activity: RegisterActivity, val params: JSONObject): Lambda<Unit>(1), Function1<Purchase, Unit> {
    override fun invoke(it: Purchase) {
        activity.verifyPurchase(it, params)
    }
}
