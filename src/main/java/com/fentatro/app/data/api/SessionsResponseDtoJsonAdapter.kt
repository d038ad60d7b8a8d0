package com.fentatro.app.data.api

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Preserves the difference between "`project_id` missing in JSON" and "`project_id`: null".
 *
 * Accepts either a bare array or an object with a `sessions` array, and sets
 * [SessionDto.projectIdPresent] from the raw element after deserializing each DTO.
 */
class SessionsResponseDtoJsonAdapter : JsonDeserializer<SessionsResponseDto> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): SessionsResponseDto {
        // Any other shape, or a non-array sessions field, yields no sessions.
        val sessionsElement: JsonArray? = when {
            json.isJsonArray -> json.asJsonArray
            json.isJsonObject -> {
                val el = json.asJsonObject.get("sessions")
                if (el != null && el.isJsonArray) el.asJsonArray else null
            }
            else -> null
        }
        if (sessionsElement == null) {
            return SessionsResponseDto()
        }
        val out = ArrayList<SessionDto>(sessionsElement.size())
        for (el in sessionsElement) {
            val dto: SessionDto = context.deserialize(el, SessionDto::class.java)
            // Absent and explicit null both deserialize to null, so only the raw keys tell them
            // apart.
            val present = el.isJsonObject &&
                (el.asJsonObject.has("project_id") || el.asJsonObject.has("projectId"))
            // Gson skips @Transient fields, so the flag is set here on a copy.
            out.add(dto.copy(projectIdPresent = present))
        }
        return SessionsResponseDto(sessions = out)
    }
}
