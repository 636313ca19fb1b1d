/*
 * Builds a SOAP envelope for a card payment request. The caller's datosEntrada fragment, the card
 * number, CVV and expiry date are wrapped in a DATOSENTRADA element. That same text is signed with
 * HMAC-SHA256 using the Base64 key passed as signature. getSoapString is the only public entry
 * point, and generateStringToSign runs twice, once for the body and once inside generateSignarute.
 */
package com.fenroLix.datamodel

import android.util.Base64
import android.util.Log
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class CreditCard(
    private val cardNumber: String, private val expirateDate: String, private val cvv: String,
    private val datosEntrada: String?, private val signature: String?
) {
    private fun generateStringToSign(): String {
        // The result is exactly the text that gets signed, so any change here also changes the
        // signature. A null datosEntrada is concatenated as the text "null".
        return "<DATOSENTRADA>" +
                datosEntrada +
                "<DS_MERCHANT_PAN>" +
                cardNumber +
                "</DS_MERCHANT_PAN>" +
                "<DS_MERCHANT_CVV2>" +
                cvv +
                "</DS_MERCHANT_CVV2>" +
                "<DS_MERCHANT_EXPIRYDATE>" +
                expirateDate +
                "</DS_MERCHANT_EXPIRYDATE>" +
                "</DATOSENTRADA>"
    }

    fun getSoapString() = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"http://webservice.sis.sermepa.es\">" +
            "   <soapenv:Header/>" +
            "   <soapenv:Body>" +
            "      <web:trataPeticion>" +
            "        <web:datoEntrada>" +
            "          " +
            "<![CDATA[" +
            "            <REQUEST>" +
            generateStringToSign() +
            "           <DS_SIGNATUREVERSION>HMAC_SHA256_V1</DS_SIGNATUREVERSION>" +
            "           <DS_SIGNATURE>" +
            generateSignarute() +
            "</DS_SIGNATURE>" +
            "           </REQUEST>" +
            "          ]]>" +
            "        </web:datoEntrada>" +
            "      </web:trataPeticion>" +
            "   </soapenv:Body>" +
            "</soapenv:Envelope>"

    private fun generateSignarute(): String {
        // signature must be valid Base64, and it is decoded into the raw HMAC key bytes.
        val decodedKey = Base64.decode(signature, Base64.NO_WRAP)
        val key: SecretKey = SecretKeySpec(decodedKey, "HmacSHA256")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(key)
        // toByteArray encodes as UTF-8. The MAC is then Base64-encoded without line breaks so it
        // fits inside DS_SIGNATURE.
        val res = mac.doFinal(generateStringToSign().toByteArray())
        val hash = Base64.encodeToString(res, Base64.NO_WRAP)
        Log.d("++hash2", "++$hash")
        return hash

    }
}
