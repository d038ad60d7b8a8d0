/*
 * Declares an empty class with no members, fields or behaviour.
 */
package com.fentatro.app.data.currency

class CurrencyRepositoryKtExternalSyntheticBackportWithForwarding0
