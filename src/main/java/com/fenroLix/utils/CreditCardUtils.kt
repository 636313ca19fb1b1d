/*
 * Checks payment card input: it picks a brand icon by matching the number against brand regexes,
 * checks a month value, and runs the Luhn checksum. All methods are stateless, and a new Regex is
 * compiled on each call.
 */
package com.fenroLix.utils

import com.fenroLix.R

object CreditCardUtils {

    private var ptVisa              = "^4[0-9]{6,}$"
    private var ptVisaElectron      = "^(4026|417500|4508|4844|491(3|7))"
    private var ptMasterCard        = "^5[1-5][0-9]{5,}$"
    private var ptAmeExp            = "^3[47][0-9]{5,}$" // american express
    private var ptDinClb            = "^3(?:0[0-5]|[68][0-9])[0-9]{4,}$"
    private var ptDiscover          = "^6(?:011|5[0-9]{2})[0-9]{3,}$"
    private var ptJcb               = "^(?:2131|1800|35[0-9]{3})[0-9]{3,}$"

    /**
     * The first match in this order wins. Regex.matches needs the whole string to match, and the
     * Electron pattern has no digits after its prefix, so it only fits the exact strings such as
     * "4026" or "417500", which are too short for the Visa pattern.
     */
    fun getIconCard(cardNumber: String) : Int {

        return if(Regex(ptVisa).matches(cardNumber)) R.drawable.ic_tarjeta_visa
        else if(Regex(ptMasterCard).matches(cardNumber))  R.drawable.ic_tarjeta_mastercard
        else if(Regex(ptAmeExp).matches(cardNumber)) R.drawable.ic_tarjeta_american_express
        else if(Regex(ptDinClb).matches(cardNumber)) R.drawable.ic_tarjeta_diners
        else if(Regex(ptDiscover).matches(cardNumber)) R.drawable.ic_tarjeta_discover
        else if(Regex(ptJcb).matches(cardNumber)) R.drawable.ic_tarjeta_jcb
        else if(Regex(ptVisaElectron).matches(cardNumber)) R.drawable.ic_tarjeta_visa_electron
        else R.drawable.ic_credit_card_black_24dp
    }

    /**
     * Returns true when the parsed value is outside 1..12 (13 gives true, 5 gives false);
     * non-numeric text throws NumberFormatException.
     */
    fun checkIsValidMonth(text: String): Boolean {
        val realMont = text.toInt()
        return 1 > realMont || 12 < realMont
    }

    fun validateCVV(str : String) {

    }

    // Luhn check: double every second digit from the right and test the sum
    fun validateCreditCardNumber(str :  String) : Boolean {

        // Each character is parsed alone, so any non-digit such as a space throws
        // NumberFormatException, and an empty string leaves the sum at 0 and returns true.
        val ints = IntArray(str.length)
        for (i in str.indices) {
            ints[i] = str.substring(i, i + 1).toInt()
        }
        run {
            // Starting at size-2 doubles every second digit from the right. For "79927398713" the
            // digits 1,8,3,2,9 become 2,7,6,4,9 (sum 28), the rest sum to 42, and the total 70
            // passes.
            var i = ints.size - 2
            while (i >= 0) {
                var j = ints[i]
                j *= 2

                if (j > 9) {
                    // For doubled values 10..18 this equals the sum of the two digits, e.g. 16
                    // gives 7.
                    j = j % 10 + 1
                }
                ints[i] = j
                i -= 2
            }
        }
        var sum = 0
        for (i in ints.indices) {
            sum += ints[i]
        }
        return sum % 10 == 0
    }

}
