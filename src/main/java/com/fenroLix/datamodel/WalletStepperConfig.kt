package com.fenroLix.datamodel

/**
 * Wallet recharge limits and step of the configuration.
 */
data class WalletStepperConfig(
    val enable: Boolean = false,
    val minimumAmount: Float? = null,
    val walletStep: Float? = null,
    val maximumAmount: Int? = null
)
