/*
 * Receives a verification outcome flag together with its accompanying message text.
 */
package com.teldato.soccerbuddy

interface ResponseCallback {
    fun onVerifyResultReceived(result: Boolean, msg: String)
}
