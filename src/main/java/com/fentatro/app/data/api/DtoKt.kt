/*
 * Converts loosely shaped server JSON about generation jobs into a GenerationJobDto, and builds
 * chat request attachments. The parser gathers candidate objects in priority order, nested "job"
 * and "generation" first and then the "data" envelope and root. It expands each candidate with its
 * result, output, media and data children. The firstString, firstInt, firstErrorText and progress
 * helpers then take the first usable value by scanning objects in list order and keys in argument
 * order. Progress is read from percent keys, then fraction keys, then a nested progress object,
 * then completed/total counts.
 */
package com.fentatro.app.data.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlin.math.roundToInt

/**
 * Yields one file attachment only when the trimmed id is non-empty, otherwise an empty list. A
 * blank or null name falls back to "attachment".
 */
fun chatRequestAttachments(memoryFileId: String?, attachmentName: String?): List<ChatRequestAttachment> =
    memoryFileId
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let { fileId ->
            listOf(
                ChatRequestAttachment(
                    type = "file",
                    memoryFileId = fileId,
                    name = attachmentName?.trim()?.takeIf { it.isNotEmpty() } ?: "attachment",
                ),
            )
        }
        ?: emptyList()

fun parseGenerationJobPayload(payload: JsonElement): GenerationJobDto {
    // Arrays, primitives and JSON null give a job with blank id and status instead of throwing.
    if (!payload.isJsonObject) return emptyGenerationJob()
    val root = payload.asJsonObject
    val data = root.objectOrNull("data")
    // This list order sets priority, so a wrapped job's fields win over the envelope's. distinct
    // keeps the same object from being scanned twice.
    val candidateObjects = listOfNotNull(
        data?.objectOrNull("job"),
        root.objectOrNull("job"),
        data?.objectOrNull("generation"),
        root.objectOrNull("generation"),
        data,
        root,
    ).distinct()
    // Each candidate's result/output/media/data child is checked before the candidate itself, so
    // media fields inside those wrappers take precedence.
    val payloadObjects = candidateObjects.flatMap { candidate ->
        listOfNotNull(
            candidate.objectOrNull("result"),
            candidate.objectOrNull("output"),
            candidate.objectOrNull("media"),
            candidate.objectOrNull("data"),
            candidate,
        )
    }.distinct()

    // Specific id keys are tried across all candidates before generic "id". For
    // {"id":"r1","data":{"job":{"jobId":"j9"}}} this gives "j9", not "r1".
    val generationId = candidateObjects.firstString("jobId", "job_id", "generationId", "generation_id")
        ?: candidateObjects.firstString("id")
        .orEmpty()
    val type = candidateObjects.firstString("kind", "mediaType", "media_type", "generationType", "generation_type").orEmpty()
    val prompt = candidateObjects.firstString("prompt", "description")
    val status = candidateObjects.firstString("status", "state", "jobStatus", "job_status").orEmpty()
    val progress = candidateObjects.firstServerProgressPercent()
    val resultUrl = payloadObjects.firstString(
        "url",
        "resultUrl",
        "result_url",
        "imageUrl",
        "image_url",
        "videoUrl",
        "video_url",
        "mediaUrl",
        "media_url",
        "outputUrl",
        "output_url",
    )
    // A result exists only when some URL key is found; mediaId and creditsConsumed may come from a
    // different object than the URL.
    val result = resultUrl?.let {
        GenerationJobResultDto(
            url = it,
            mediaId = payloadObjects.firstString("mediaId", "media_id"),
            creditsConsumed = payloadObjects.firstInt("creditsConsumed", "credits_consumed"),
        )
    }
    val error = payloadObjects.firstErrorText()
    val errorMessage = payloadObjects.firstString("errorMessage", "error_message", "errorText", "error_text")
    return GenerationJobDto(
        id = generationId,
        jobId = candidateObjects.firstString("jobId", "job_id", "generationId", "generation_id"),
        kind = type,
        prompt = prompt,
        status = status,
        progressPercent = progress,
        result = result,
        error = error,
        errorMessage = errorMessage,
    )
}

private fun emptyGenerationJob(): GenerationJobDto =
    GenerationJobDto(
        id = "",
        jobId = null,
        kind = "",
        prompt = null,
        status = "",
        progressPercent = null,
        result = null,
        error = null,
        errorMessage = null,
    )

private fun JsonObject.objectOrNull(key: String): JsonObject? =
    get(key)?.takeIf { it.isJsonObject }?.asJsonObject

/**
 * Non-primitive and blank values are skipped. Numbers come back in their string form.
 */
private fun List<JsonObject>.firstString(vararg names: String): String? =
    asSequence()
        .mapNotNull { obj -> names.firstNotNullOfOrNull { name -> obj.get(name)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf(String::isNotEmpty) } }
        .firstOrNull()

/**
 * A value that cannot be read as an Int is skipped rather than failing the parse.
 */
private fun List<JsonObject>.firstInt(vararg names: String): Int? =
    asSequence()
        .mapNotNull { obj -> names.firstNotNullOfOrNull { name -> obj.get(name)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asInt }.getOrNull() } } }
        .firstOrNull()

/**
 * Later objects are consulted only when earlier ones yield no measurable progress.
 */
fun List<JsonObject>.firstServerProgressPercent(): Int? {
    forEach { obj ->
        measuredServerProgressPercentOrNull(obj)?.let { return it }
    }
    return null
}

private fun measuredServerProgressPercentOrNull(obj: JsonObject): Int? {
    // Percent keys are not scaled: {"percent":1} gives 1. An object-valued "progress" yields null
    // here and is handled by the nested step below.
    SERVER_PERCENT_KEYS.forEach { key ->
        obj.get(key)?.let { value ->
            serverProgressPercentOrNull(value, assumeFractionalUnit = false)?.let { return it }
        }
    }
    // Here 0..1 means a fraction: {"progress":0.42} gives 42, while {"progress":42} stays 42.
    SERVER_FRACTION_KEYS.forEach { key ->
        obj.get(key)?.let { value ->
            serverProgressPercentOrNull(value, assumeFractionalUnit = true)?.let { return it }
        }
    }
    // Progress may also be reported as a nested object under "progress" or "completion".
    listOf("progress", "completion")
        .firstNotNullOfOrNull { key -> obj.get(key)?.takeIf(JsonElement::isJsonObject)?.asJsonObject }
        ?.let { nested ->
            SERVER_PERCENT_KEYS.forEach { key ->
                nested.get(key)?.let { value ->
                    serverProgressPercentOrNull(value, assumeFractionalUnit = false)?.let { return it }
                }
            }
            (SERVER_FRACTION_KEYS + SERVER_PROGRESS_NESTED_VALUE).forEach { key ->
                nested.get(key)?.let { value ->
                    serverProgressPercentOrNull(value, assumeFractionalUnit = true)?.let { return it }
                }
            }
            // Counts inside the nested object are tried before counts on the outer object.
            serverCountRatioPercentOrNull(nested)?.let { return it }
        }
    return serverCountRatioPercentOrNull(obj)
}

private fun serverCountRatioPercentOrNull(obj: JsonObject): Int? {
    // A pair is skipped when either side is missing or non-numeric, or when total is not positive.
    // completed 3 of total 8 gives 37.5, rounded to 38.
    SERVER_COUNT_KEY_PAIRS.forEach { (completedKey, totalKey) ->
        val completed = obj.get(completedKey)?.serverProgressNumberOrNull() ?: return@forEach
        val total = obj.get(totalKey)?.serverProgressNumberOrNull()?.takeIf { it > 0.0 } ?: return@forEach
        // A completed value above total or below zero is ignored, and the next pair is tried.
        if (completed in 0.0..total) return ((completed / total) * 100.0).roundToInt()
    }
    return null
}

private fun JsonElement.serverProgressNumberOrNull(): Double? {
    if (!isJsonPrimitive) return null
    // Numeric strings are accepted as well as JSON numbers.
    val raw = runCatching { asJsonPrimitive.asString }.getOrNull()?.trim()?.takeIf(String::isNotEmpty) ?: return null
    return raw.toDoubleOrNull()?.takeIf { it.isFinite() }
}

// Values without a '%' suffix in 0..1 are treated as fractions when assumeFractionalUnit is set.
private fun serverProgressPercentOrNull(element: JsonElement, assumeFractionalUnit: Boolean): Int? {
    if (!element.isJsonPrimitive) return null
    val raw = runCatching { element.asJsonPrimitive.asString }.getOrNull()?.trim().orEmpty()
    if (raw.isBlank()) return null
    val endsWithPercent = raw.endsWith('%')
    var numeric = raw.removeSuffix("%").trim().toDoubleOrNull()?.takeIf { it.isFinite() } ?: return null
    // An explicit '%' suppresses scaling: "25%" gives 25, "0.25" gives 25, and "0.5%" stays 0.5,
    // which rounds to 1.
    if (assumeFractionalUnit && !endsWithPercent && numeric in 0.0..1.0) numeric *= 100.0
    // Results outside 0..100, such as 150, return null so the caller moves on to the next key.
    return numeric.takeIf { it in 0.0..100.0 }?.roundToInt()
}

private val SERVER_PERCENT_KEYS = listOf(
    "progressPercent",
    "progress_percent",
    "completionPercent",
    "completion_percent",
    "percentage",
    "percent",
)

private val SERVER_FRACTION_KEYS = listOf("progress", "completion")

/**
 * Looked up only inside a nested progress or completion object, where it is read as a fraction.
 */
private const val SERVER_PROGRESS_NESTED_VALUE = "value"

private val SERVER_COUNT_KEY_PAIRS = listOf(
    "completed" to "total",
    "current" to "total",
    "processed" to "total",
    "completedSteps" to "totalSteps",
    "completed_steps" to "total_steps",
)

private fun List<JsonObject>.firstErrorText(): String? =
    asSequence()
        .mapNotNull { obj ->
            val errorElement = obj.get("error") ?: return@mapNotNull null
            // A string error is used directly, an object error is searched for message keys, and
            // arrays yield nothing.
            when {
                errorElement.isJsonPrimitive -> errorElement.asString.trim().takeIf(String::isNotEmpty)
                errorElement.isJsonObject -> listOf(errorElement.asJsonObject).firstString("message", "errorMessage", "error_message", "details")
                else -> null
            }
        }
        .firstOrNull()
