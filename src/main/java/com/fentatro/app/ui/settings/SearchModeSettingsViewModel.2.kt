/*
 * Maps the tone-settings DTO to a SearchModeSetting, falling back to Auto, and turns a setting
 * into a JSON request body holding its wire value under search_mode.
 */
package com.fentatro.app.ui.settings

import com.fentatro.app.data.api.ToneSettingsDto
import com.google.gson.JsonObject

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

private val SearchModeJsonMediaType = "application/json; charset=utf-8".toMediaType()

/**
 * The snake_case field is used first; the camelCase field is used only when it is null.
 */
internal fun ToneSettingsDto.toSearchModeSettingOrNull(): SearchModeSetting? =
    SearchModeSetting.fromWireValue(searchMode ?: searchModeCamelCase)

internal fun ToneSettingsDto.toSearchModeSettingOrDefault(): SearchModeSetting =
    toSearchModeSettingOrNull() ?: SearchModeSetting.Auto

internal fun SearchModeSetting.toPatchJson(): JsonObject =
    JsonObject().apply {
        addProperty("search_mode", wireValue)
    }

internal fun SearchModeSetting.toPatchRequestBody(): RequestBody =
    toPatchJson()
        .toString()
        .toRequestBody(SearchModeJsonMediaType)

/**
 * True only once visibility has been observed and while no load or save is in progress.
 */
internal fun shouldRefreshSearchModeOnScreenVisible(
    hasObservedScreenVisibility: Boolean,
    loading: Boolean,
    saving: Boolean,
): Boolean =
    hasObservedScreenVisibility &&
        !loading &&
        !saving
