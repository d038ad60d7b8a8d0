/*
 * Request body confirming a web pairing code; confirmedDevice defaults to "android".
 */
package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

data class WebPairConfirmRequest(
    @SerializedName("pair_code")
    val pairCode: String,
    @SerializedName("confirmed_device")
    val confirmedDevice: String = "android"
)
