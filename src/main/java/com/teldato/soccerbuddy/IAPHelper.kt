/*
 * Wraps the Google Play Billing client for two subscription products. Construction builds the
 * client and connects it. Once setup succeeds, the code loads product details into
 * productDetailsHashMap and looks up existing subscriptions to fill currentUserSubscription and
 * purchaseToken. launchBillingFlow buys the product that currentSubscriptionToBuy names, using
 * details that must already have arrived, and stores the caller's verify and failure callbacks.
 * The listener from getPurchaseUpdatedListener receives purchase results and hands each completed
 * purchase to the verify callback. All billing calls are asynchronous, so the public fields may
 * still hold their initial values right after construction.
 */
package com.teldato.soccerbuddy

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is kept for the instance's whole lifetime; it is used to build the client, open the
 * purchase screen and show errors.
 */
class IAPHelper private constructor(private val _activity: Activity) {


    /**
     * Instances come only through this companion, which is given the private constructor as its
     * factory.
     */
    companion object : SingletonHolder<IAPHelper, Activity>(::IAPHelper)

    /**
     * Set to null only by endConnection; launchBillingFlow checks for null, while the other
     * members dereference it with !!.
     */
    private var mBillingClient: BillingClient?
    private val productList = ArrayList<QueryProductDetailsParams.Product>()
    /**
     * Keyed by product id. It stays empty until the async details query returns OK, and a product
     * the store does not return gets no entry.
     */
    var productDetailsHashMap: HashMap<String, ProductDetails> = HashMap<String, ProductDetails>()
    /**
     * The product id that launchBillingFlow buys; callers may switch it to the other listed id
     * before launching.
     */
    var currentSubscriptionToBuy: String
    /**
     * Stays empty unless an existing purchase matches one of the two products.
     */
    var currentUserSubscription: String
    /**
     * Null until the purchase query answers. It becomes empty when setup failed or no subscription
     * exists, and otherwise holds the token of a found or new purchase. It stays null if the
     * purchases found match neither product.
     */
    var purchaseToken: String? = null
    /**
     * Set by launchBillingFlow and kept until the next launch; the listener reports purchases only
     * while onVerify is set.
     */
    private var onVerify: ((Purchase) -> Unit)? =  null
    private var onFailure: (() -> Unit)? = null

    init {

        currentSubscriptionToBuy = "soccerbuddy_premium_week"
        currentUserSubscription = ""

        productList.add(
            QueryProductDetailsParams.Product.newBuilder()
            .setProductId("soccerbuddy_premium_week")
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        )

        productList.add(
            QueryProductDetailsParams.Product.newBuilder()
            .setProductId("soccerbuddy_special_subscription")
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        )

        mBillingClient = BillingClient.newBuilder(_activity)
            .enablePendingPurchases()
            .setListener(getPurchaseUpdatedListener())
            .build()

        // A freshly built client is not connected yet, so this starts the connection.
        if (!mBillingClient!!.isReady) {
            Log.d("IAP: ", "BillingClient: Start connection...")
            startConnection()
        }
    }

    private fun startConnection() {
        mBillingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    setProductDetails()
                    // Issued right after the product-details query without waiting for it, so both
                    // answers can arrive in either order.
                    mBillingClient!!.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS).build()
                    ) { _, queryPurchases ->
                        if (queryPurchases.size > 0) {
                            // When several purchases match, the last one wins. A purchase JSON
                            // without a readable "purchaseToken" leaves an empty token.
                            for (purchase in queryPurchases) {
                                for (sku in purchase.products) {
                                    if ("soccerbuddy_premium_week" == sku || "soccerbuddy_special_subscription" == sku) {
                                        Log.d("IAP purchase: ", purchase.purchaseState.toString())
                                        currentUserSubscription = sku
                                        var token = ""
                                        try {
                                            token =
                                                JSONObject(purchase.originalJson).get("purchaseToken").toString()
                                        } catch (_: JSONException) {

                                        }
                                        purchaseToken = token
                                    }
                                }
                            }
                        } else {
                            purchaseToken = ""
                        }
                    }
                } else {
                    // An empty token marks a failed setup, as distinct from null, which means no
                    // answer yet.
                    purchaseToken = ""
                }
                // Logged before the async purchase query answers, so it may show the value from
                // before that callback.
                Log.d("IAP: onBillingSetupFinished ", purchaseToken.toString())
            }

            // Only logged; the code reconnects only when a purchase result reports
            // SERVICE_DISCONNECTED.
            override fun onBillingServiceDisconnected() {
                Log.d("IAP: ", "onBillingServiceDisconnected: ")
            }
        })
    }

    fun setProductDetails() {
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    productList
                )
                .build()
        // Entries with the same id are replaced; a failed query leaves the map as it was.
        mBillingClient!!.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (productDetails in productDetailsList) {
                    val productId = productDetails.productId
                    productDetailsHashMap[productId] = productDetails
                }
            } else{
                Log.d("IAP: ", billingResult.debugMessage)
            }
        }
    }
    /**
     * Needs a connected client and details for currentSubscriptionToBuy with at least one offer,
     * and uses the first offer's token. A missing entry or a null offer list makes !! throw a
     * NullPointerException, which is caught and shown as the same error as a disconnected client.
     */
    fun launchBillingFlow(verifyBlock: (Purchase) -> Unit, failureBlock: () -> Unit ) {
        if (mBillingClient != null && mBillingClient!!.isReady) {
            try {
                val productDetailsParamsList: List<BillingFlowParams.ProductDetailsParams> = listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetailsHashMap[currentSubscriptionToBuy]!!)
                        .setOfferToken(productDetailsHashMap[currentSubscriptionToBuy]!!.subscriptionOfferDetails?.get(0)?.offerToken!!)
                        .build()
                )
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()
                // The callbacks are stored only after the params were built, so a failed launch
                // keeps the previous pair.
                onVerify = verifyBlock
                onFailure = failureBlock
                mBillingClient!!.launchBillingFlow(_activity, billingFlowParams)
            } catch (_: NullPointerException) {
                Utils.showError(_activity, _activity.getString(R.string.err_fail3))
            }
        } else {
            Utils.showError(_activity, _activity.getString(R.string.err_fail3))
        }
    }

    private fun getPurchaseUpdatedListener(): PurchasesUpdatedListener {
        return PurchasesUpdatedListener { billingResult: BillingResult, purchases: List<Purchase?>? ->
            val responseCode = billingResult.responseCode
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases) {
                    // Only PURCHASED entries reach onVerify; pending ones are skipped, and nothing
                    // is reported while no verify callback is set.
                    if (purchase!!.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        if (onVerify != null) {
                            purchaseToken = purchase.purchaseToken

                            onVerify?.invoke(purchase)
                        }
                    }
                }
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.d("IAP: ", "user cancelled")
            } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                Log.d("IAP: ", "service disconnected")
                // Reconnecting also reloads product details and existing subscriptions once setup
                // succeeds.
                startConnection()
            }
            // Any non-OK code, including user cancel, calls onFailure; OK with a null list calls
            // neither callback.
            if (responseCode != BillingClient.BillingResponseCode.OK) onFailure?.invoke()
        }
    }

    /**
     * Only a ready client is closed and dropped; after that, launchBillingFlow shows its error
     * because the client is null.
     */
    fun endConnection() {
        if (mBillingClient != null) {
            if (mBillingClient!!.isReady) {
                mBillingClient!!.endConnection()
                mBillingClient = null
            }
        }
    }
}
