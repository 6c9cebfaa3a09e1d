/*
 * Identifies a card brand from its leading digits, and accepts a number only if its length fits
 * that brand; callers strip spaces first.
 */
package com.teldato.soccerbuddy

import android.text.TextUtils

class CardUtils {
    enum class CardType {
        NONE, VISA, MASTERCARD, DISCOVER, AMEX
    }

    companion object {
        private const val VISA_PREFIX = "4"
        /**
         * Each two-digit prefix ends with a comma, so the lookup "55," matches only a whole entry;
         * for "5567…" the result is MASTERCARD.
         */
        private const val MASTERCARD_PREFIX = "51,52,53,54,55,"
        private const val DISCOVER_PREFIX = "6011"
        private const val AMEX_PREFIX = "34,37,"

        fun getCardType(cardNumber: String): CardType {
            // Numbers shorter than four characters are NONE, which also keeps the four-character
            // Discover substring in range.
            if (cardNumber.length < 4) return CardType.NONE
            // Visa is tested first, so any number starting with 4 is VISA.
            if (cardNumber.substring(0, 1) == VISA_PREFIX) return CardType.VISA
            if (MASTERCARD_PREFIX.contains(cardNumber.substring(0, 2) + ",")) return CardType.MASTERCARD
            if (AMEX_PREFIX.contains(cardNumber.substring(0, 2) + ",")) return CardType.AMEX
            return if (cardNumber.substring(0, 4) == DISCOVER_PREFIX) CardType.DISCOVER else CardType.NONE
        }

        fun isValid(cardNumber: String): Boolean {
            if (TextUtils.isEmpty(cardNumber) || cardNumber.length < 4) {
                return false
            }
            // Length decides validity: a 16-digit number starting with 4 passes, but a 15-digit
            // one fails all four checks.
            if (getCardType(cardNumber) == CardType.VISA && (cardNumber.length == 13 || cardNumber.length == 16)) return true
            if (getCardType(cardNumber) == CardType.MASTERCARD && cardNumber.length == 16) return true
            if (getCardType(cardNumber) == CardType.AMEX && cardNumber.length == 15) return true
            return getCardType(cardNumber) == CardType.DISCOVER && cardNumber.length == 16
        }
    }
}
