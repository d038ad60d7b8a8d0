/*
 * Holds constant web page locations for the privacy policy and for account-deletion requests.
 */
package com.fentatro.app.legal

object FentatroLegalLinks {
    const val PRIVACY_POLICY = "https://legal-portal.example/privacy/"

    const val ACCOUNT_DELETION_REQUEST = "https://legal-portal.example/support/"
}
