/*
 * Converts tone settings from the API DTO to the app model and from the model to a JSON request
 * body, and bounds custom tone text. Custom inputs are trimmed, cut to 600 code points, and become
 * null when empty, and null fields are written as explicit JSON nulls.
 */
package com.fentatro.app.ui.settings

import com.fentatro.app.data.api.ToneSettingsDto
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

const val ToneProfileFriend = "friend"
const val ToneProfileHelpful = "helpful"
const val ToneProfileExpert = "expert"
const val ToneProfileCustom = "custom"
/**
 * The limit is counted in Unicode code points, not UTF-16 chars.
 */
const val ToneCustomFieldMaxLength = 600

val SupportedToneProfileIds: Set<String> = setOf(
    ToneProfileFriend,
    ToneProfileHelpful,
    ToneProfileExpert,
    ToneProfileCustom,
)

internal val BuiltInToneProfileIds = setOf(
    ToneProfileFriend,
    ToneProfileHelpful,
    ToneProfileExpert,
)

/**
 * serializeNulls keeps the JsonNull members from toPatchJson in the output; without it Gson drops
 * them, so cleared custom fields would be missing from the body.
 */
private val ToneSettingsPatchGson: Gson = GsonBuilder().serializeNulls().create()
private val ToneSettingsJsonMediaType = "application/json; charset=utf-8".toMediaType()

/**
 * A null, empty or blank profile becomes helpful, and any other value is only trimmed, so " friend
 * " gives friend; the result is not checked against SupportedToneProfileIds.
 */
fun ToneSettingsDto.toToneSettingsModel(): ToneSettingsModel =
    ToneSettingsModel(
        toneProfile = toneProfile?.trim()?.takeIf { it.isNotEmpty() } ?: ToneProfileHelpful,
        toneCustomWhoYou = toneCustomWhoYou,
        toneCustomWhoUser = toneCustomWhoUser,
        toneCustomHowReply = toneCustomHowReply,
    )

fun customToneSettings(
    whoYou: String,
    whoUser: String,
    howReply: String,
): ToneSettingsModel =
    ToneSettingsModel(
        toneProfile = ToneProfileCustom,
        toneCustomWhoYou = normalizedCustomToneValue(whoYou),
        toneCustomWhoUser = normalizedCustomToneValue(whoUser),
        toneCustomHowReply = normalizedCustomToneValue(howReply),
    )

fun ToneSettingsModel.toPatchJson(): JsonObject =
    JsonObject().apply {
        addProperty("tone_profile", toneProfile)
        // All four keys are always present, and a null field is sent as JSON null rather than
        // being left out.
        add("tone_custom_who_you", toneCustomWhoYou?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE)
        add("tone_custom_who_user", toneCustomWhoUser?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE)
        add("tone_custom_how_reply", toneCustomHowReply?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE)
    }

fun ToneSettingsModel.toPatchRequestBody(): RequestBody =
    ToneSettingsPatchGson.toJson(toPatchJson()).toRequestBody(ToneSettingsJsonMediaType)

// Truncates to ToneCustomFieldMaxLength code points so surrogate pairs are never split.
fun String.limitToneCustomField(): String =
    if (codePointCount(0, length) <= ToneCustomFieldMaxLength) {
        this
    } else {
        substring(0, offsetByCodePoints(0, ToneCustomFieldMaxLength))
    }

/**
 * Counts code points, the same way limitToneCustomField measures the limit.
 */
fun String.toneCustomFieldLength(): Int = codePointCount(0, length)

/**
 * For example, "   " trims to empty and yields null, which clears that field in the body.
 */
private fun normalizedCustomToneValue(value: String): String? =
    value.trim().limitToneCustomField().takeIf { it.isNotEmpty() }
