/*
 * Turns loosely shaped JSON responses into domain models for memory facts, a fact tree, a summary
 * and files. Each public entry point accepts either a bare array or an object and walks an ordered
 * list of alternative keys, mixing camelCase and snake_case, taking the first key whose value has
 * the expected JSON type. The private typed extractors share that first-match rule and turn
 * conversion failures into null, so a bad field falls back to a default rather than throwing.
 * Missing timestamps become the current time, and facts or tree nodes without an id get one
 * derived from their text. The object keeps no mutable state, so calls can come in any order.
 */
package com.fentatro.app.data.memory

import com.fentatro.app.domain.models.CategoryCount
import com.fentatro.app.domain.models.FileItem
import com.fentatro.app.domain.models.MemoryFact
import com.fentatro.app.domain.models.MemorySummary
import com.fentatro.app.domain.models.MemoryTreeNode
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.Instant

/**
 * Apart from reading the clock for missing timestamps, every function depends only on its
 * arguments.
 */
object MemoryApiParser {

    // -------------------------------------------------------------------------
    // Facts
    // -------------------------------------------------------------------------

    fun facts(element: JsonElement): List<MemoryFact> =
        arrayFrom(element, "memories", "facts", "items", "data", "pending")
            .mapNotNull(::fact)

    /**
     * Non-objects yield null. When the first wrapper key among fact, memory, item and data holds
     * an object, that inner object is parsed instead of the root, so {"memory":{"text":"x"}} and
     * {"text":"x"} give the same fact.
     */
    fun fact(element: JsonElement): MemoryFact? {
        if (!element.isJsonObject) return null
        val root = element.asJsonObject
        val nested = listOf("fact", "memory", "item", "data")
            .firstNotNullOfOrNull { name -> root.get(name)?.takeIf(JsonElement::isJsonObject)?.asJsonObject }
        return factFromObject(nested ?: root)
    }

    // -------------------------------------------------------------------------
    // Tree
    // -------------------------------------------------------------------------

    fun tree(element: JsonElement): List<MemoryTreeNode> =
        arrayFrom(element, "tree", "nodes", "items", "data").mapNotNull(::treeNode)

    // -------------------------------------------------------------------------
    // Summary
    // -------------------------------------------------------------------------

    fun summary(element: JsonElement, fallbackTotal: Int = 0): MemorySummary {
        // A non-object element gives an empty summary with fallbackTotal. An object with no
        // summary or data wrapper is read directly.
        val root = unwrapObject(element, "summary", "data") ?: return MemorySummary(fallbackTotal)

        // byCategory — Map<String, Int>
        val byCategory = root.objectValue("byCategory", "by_category")
            ?.entrySet()
            ?.associate { (key, value) -> key to (value.asIntOrNull() ?: 0) }
            ?: emptyMap()

        // categoryCounts — List<CategoryCount>
        val categoryCounts = arrayValue(root, "categoryCounts", "category_counts")
            .mapNotNull { item ->
                val obj = item.asObjectOrNull() ?: return@mapNotNull null
                // Entries without a category are dropped, and a missing or unparsable count
                // becomes 0.
                CategoryCount(
                    category = obj.stringValue("category") ?: return@mapNotNull null,
                    count    = obj.intValue("count") ?: 0
                )
            }

        // recentFacts — List<MemoryFact>
        val recentFacts = arrayValue(root, "recentFacts", "recent_facts")
            .mapNotNull(::fact)

        // "total" wins over "count". Numeric strings are accepted too, so {"count":"7"} yields 7.
        val total = root.intValue("total", "count") ?: fallbackTotal

        return MemorySummary(
            total          = total,
            recentFacts    = recentFacts,
            categoryCounts = categoryCounts,
            byCategory     = byCategory
        )
    }

    // -------------------------------------------------------------------------
    // Files
    // -------------------------------------------------------------------------

    fun files(element: JsonElement): List<FileItem> =
        arrayFrom(element, "files", "memories", "items", "data").mapNotNull(::file)

    /**
     * Handles two response shapes. When a top-level fileId is present, the result starts from the
     * nested "file" object if it parses, otherwise from a pending placeholder built from the
     * caller's arguments. Each field is then overlaid in the order root value, nested value,
     * argument.
     */
    fun uploadedFile(
        element: JsonElement,
        filename: String,
        mimeType: String,
        sizeBytes: Long
    ): FileItem? {
        val root = element.asObjectOrNull() ?: return null

        // Пробуем несколько вариантов ключа ID
        val id = root.stringValue("fileId", "file_id")
        // stringValue already drops blank strings, so this branch runs whenever fileId or file_id
        // holds a non-blank value.
        if (!id.isNullOrBlank()) {
            // Only "file" is consulted here, while the second shape below also accepts "data".
            val nested = root.objectValue("file")?.let(::file)
            return (nested ?: FileItem(
                id          = id,
                filename    = filename,
                mimeType    = mimeType,
                sizeBytes   = sizeBytes,
                textContent = null,
                createdAt   = System.currentTimeMillis(),
                downloadUrl = null,
                status      = "pending"
            )).copy(
                id          = id,
                filename    = root.stringValue("filename", "file_name", "name")
                    ?: nested?.filename ?: filename,
                mimeType    = root.stringValue("mime_type", "mimeType", "mime", "content_type")
                    ?: nested?.mimeType ?: mimeType,
                sizeBytes   = root.longValue("size_bytes", "sizeBytes", "size", "bytes")
                    ?: nested?.sizeBytes ?: sizeBytes,
                textContent = root.stringValue("text_content", "textContent", "content")
                    ?: nested?.textContent,
                downloadUrl = root.stringValue("download_url", "downloadURL", "url")
                    ?: nested?.downloadUrl,
                status      = root.stringValue("status") ?: nested?.status ?: "pending"
            )
        }

        // In the second shape the id must come from the nested fileId or file_id. Because file()
        // prefers the nested "id" key, the copy forces the result back to nestedId when the two
        // differ.
        val nested = root.objectValue("file", "data") ?: return null
        val nestedId = nested.stringValue("fileId", "file_id") ?: return null
        return (file(nested) ?: FileItem(
            id          = nestedId,
            filename    = filename,
            mimeType    = mimeType,
            sizeBytes   = sizeBytes,
            textContent = null,
            createdAt   = System.currentTimeMillis(),
            downloadUrl = null,
            status      = "pending"
        )).copy(id = nestedId)
    }

    /**
     * The file is parsed from a nested file or data object, else from the root itself. Status is
     * taken from the root, then the nested object, then the parsed file, whose own status defaults
     * to "pending". For example, {"status":"ready","file":{"id":"a"}} gives "ready" paired with a
     * FileItem whose status is still "pending".
     */
    fun fileStatus(element: JsonElement): Pair<String?, FileItem?> {
        val root    = element.asObjectOrNull() ?: return null to null
        val nested  = root.objectValue("file", "data")
        val fileObj = nested?.let(::file) ?: file(element)
        val status  = root.stringValue("status") ?: nested?.stringValue("status") ?: fileObj?.status
        return status to fileObj
    }

    // -------------------------------------------------------------------------
    // Upload operation — ищем file ID по operationId
    // -------------------------------------------------------------------------

    fun fileIdsForUploadOperation(element: JsonElement, operationId: String): List<String> {
        // An empty match must be rejected, because contains("") is true for every filename and
        // would select all files.
        val match = operationId.trim()
        if (match.isEmpty()) return emptyList()

        // Candidates come from the top-level array and from arrays inside a data or result object.
        // The same file can therefore appear twice, which the final distinct collapses.
        val allCandidates = arrayFrom(element, "files", "memories", "items", "data") +
                (element.asObjectOrNull()
                    ?.objectValue("data", "result")
                    ?.let { arrayFrom(it, "files", "items", "data") }
                    .orEmpty())

        return allCandidates.mapNotNull { item ->
            val obj  = item.asObjectOrNull() ?: return@mapNotNull null
            // The operation id is looked up on the item first and then in its metadata or meta
            // object, using UPLOAD_OPERATION_KEYS in order.
            val meta = obj.objectValue("metadata", "meta")
            val direct = obj.stringValue(*UPLOAD_OPERATION_KEYS)
                ?: meta?.stringValue(*UPLOAD_OPERATION_KEYS)
            val filename = obj.stringValue("filename", "file_name", "name", "original_name")

            // Файл совпадает если uploadOperationId совпадает ИЛИ имя файла содержит operationId
            val matchesOp = direct?.equals(match, ignoreCase = true) == true
            // This is a case-insensitive substring test, so operationId "op-12" matches both
            // "OP-12_report.pdf" and "op-123.pdf".
            val matchesName = filename?.contains(match, ignoreCase = true) == true

            // A matching item contributes its id, with "id" preferred over file_id and fileId.
            // Items without any id are skipped.
            if (matchesOp || matchesName) obj.stringValue("id", "file_id", "fileId") else null
        }.filter(String::isNotBlank).distinct()
    }

    // -------------------------------------------------------------------------
    // Bulk counts
    // -------------------------------------------------------------------------

    fun bulkCount(element: JsonElement, vararg keys: String): Int? =
        element.asObjectOrNull()?.intValue(*keys)

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private fun factFromObject(root: JsonObject): MemoryFact? {
        // Text is resolved in this order: a string "fact", the nested fact object's canonical,
        // text or fact, then the root's text or canonical.
        val nested      = root.objectValue("fact")
        val text        = root.stringValue("fact")
            ?: nested?.stringValue("canonical", "text", "fact")
            ?: root.stringValue("text", "canonical")
            ?: ""
        // Canonical falls back to text, so a payload carrying only "text" gets the same value in
        // both fields.
        val canonical   = root.stringValue("canonical") ?: text
        val fallbackText = canonical.ifBlank { text }
        // Without an id, the id is derived from the text, so the same text parsed twice yields the
        // same id.
        val id          = root.stringValue("id") ?: stableFallbackId(fallbackText)
        // A fact with neither text nor canonical is dropped.
        if (fallbackText.isBlank()) return null

        // confirmed uses an explicit boolean first, then treats status "active" (any case) as true
        // and any other status as false, and defaults to false.
        return MemoryFact(
            id           = id,
            fact         = text.ifBlank { fallbackText },
            category     = root.stringValue("category") ?: "other",
            createdAt    = root.stringValue("createdAt", "created_at")
                ?.let(::toEpochMillis) ?: System.currentTimeMillis(),
            confirmed    = root.booleanValue("confirmed")
                ?: root.stringValue("status")?.equals("active", ignoreCase = true)
                ?: false,
            canonical    = canonical.ifBlank { fallbackText },
            updatedAt    = root.stringValue("updatedAt", "updated_at")?.let(::toEpochMillis),
            parentId     = root.stringValue("parentId", "parent_id"),
            depth        = root.intValue("depth"),
            confidence   = root.doubleValue("confidence"),
            source       = root.stringValue("source"),
            sourceId     = root.stringValue("sourceId", "source_id"),
            status       = root.stringValue("status")
        )
    }

    /**
     * Parses recursively. A child without canonical, fact or text is dropped together with its
     * whole subtree, and depth defaults to 0.
     */
    private fun treeNode(element: JsonElement): MemoryTreeNode? {
        val root      = element.asObjectOrNull() ?: return null
        val canonical = root.stringValue("canonical", "fact", "text") ?: ""
        if (canonical.isBlank()) return null
        val id = root.stringValue("id") ?: stableFallbackId(canonical)

        return MemoryTreeNode(
            id          = id,
            category    = root.stringValue("category") ?: "other",
            canonical   = canonical,
            depth       = root.intValue("depth") ?: 0,
            confidence  = root.doubleValue("confidence"),
            status      = root.stringValue("status"),
            updatedAt   = root.stringValue("updatedAt", "updated_at")?.let(::toEpochMillis),
            children    = arrayValue(root, "children").mapNotNull(::treeNode)
        )
    }

    /**
     * An id is required. A missing filename becomes "Файл " plus the id, a missing status becomes
     * "pending", and mimeType also accepts a generic "type" key.
     */
    private fun file(element: JsonElement): FileItem? {
        val root = element.asObjectOrNull() ?: return null
        val id   = root.stringValue("id", "file_id", "fileId") ?: return null

        return FileItem(
            id          = id,
            filename    = root.stringValue("filename", "file_name", "name", "original_name")
                ?: "Файл $id",
            mimeType    = root.stringValue("mime_type", "mimeType", "mime", "content_type", "type"),
            sizeBytes   = root.longValue("size_bytes", "sizeBytes", "size", "bytes"),
            textContent = root.stringValue("text_content", "textContent", "content"),
            createdAt   = root.stringValue("created_at", "createdAt", "date")
                ?.let(::toEpochMillis) ?: System.currentTimeMillis(),
            downloadUrl = root.stringValue("download_url", "downloadURL", "url"),
            description = root.stringValue("description"),
            fact        = root.stringValue("fact"),
            thumbnailUrl = root.stringValue("thumbnail_url", "thumbnailURL", "thumbnail"),
            status      = root.stringValue("status") ?: "pending"
        )
    }

    /**
     * Returns the first wrapper object found, or the root itself, so callers work with both
     * wrapped and flat payloads.
     */
    private fun unwrapObject(element: JsonElement, vararg keys: String): JsonObject? {
        val root = element.asObjectOrNull() ?: return null
        return keys.firstNotNullOfOrNull { key -> root.objectValue(key) } ?: root
    }

    /**
     * A bare array is used as-is. Otherwise a key whose value exists but is not an array is
     * skipped, and the next key is tried.
     */
    private fun arrayFrom(element: JsonElement, vararg keys: String): List<JsonElement> {
        if (element.isJsonArray) return element.asJsonArray.toList()
        val root = element.asObjectOrNull() ?: return emptyList()
        return keys.firstNotNullOfOrNull { key ->
            root.get(key)?.takeIf(JsonElement::isJsonArray)?.asJsonArray?.toList()
        } ?: emptyList()
    }

    /**
     * Same key search as arrayFrom, but only on an object already in hand.
     */
    private fun arrayValue(root: JsonObject, vararg keys: String): List<JsonElement> =
        keys.firstNotNullOfOrNull { key ->
            root.get(key)?.takeIf(JsonElement::isJsonArray)?.asJsonArray?.toList()
        } ?: emptyList()

    /**
     * The receiver is nullable so results of JsonObject.get can be passed directly.
     */
    private fun JsonElement?.asObjectOrNull(): JsonObject? =
        takeIf { it?.isJsonObject == true }?.asJsonObject

    private fun JsonObject.objectValue(vararg keys: String): JsonObject? =
        keys.firstNotNullOfOrNull { key ->
            get(key)?.takeIf(JsonElement::isJsonObject)?.asJsonObject
        }

    /**
     * Numbers and booleans are returned in their string form. Values are trimmed, and blank ones
     * count as absent, so for {"filename":" ","name":"b"} the keys filename, name give "b".
     */
    private fun JsonObject.stringValue(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key ->
            get(key)?.takeIf { !it.isJsonNull }
                ?.takeIf(JsonElement::isJsonPrimitive)
                ?.let { primitive -> runCatching { primitive.asString }.getOrNull() }
                ?.trim()
                ?.takeIf(String::isNotBlank)
        }

    /**
     * A value that fails to parse under one key lets the search continue with the next key.
     */
    private fun JsonObject.intValue(vararg keys: String): Int? =
        keys.firstNotNullOfOrNull { key ->
            get(key)?.let { element -> element.asIntOrNull() }
        }

    private fun JsonObject.longValue(vararg keys: String): Long? =
        keys.firstNotNullOfOrNull { key ->
            get(key)?.let { element -> element.asLongOrNull() }
        }

    private fun JsonObject.doubleValue(vararg keys: String): Double? =
        keys.firstNotNullOfOrNull { key ->
            get(key)?.let { element -> element.asDoubleOrNull() }
        }

    private fun JsonObject.booleanValue(vararg keys: String): Boolean? =
        keys.firstNotNullOfOrNull { key ->
            val element = get(key)?.takeIf { !it.isJsonNull }?.takeIf(JsonElement::isJsonPrimitive)
                ?: return@firstNotNullOfOrNull null
            // Only non-null primitives reach here, so asJsonPrimitive cannot fail.
            val primitive = element.asJsonPrimitive
            // Booleans are taken directly and numbers are true when non-zero. Strings are matched
            // against 1/yes/true and 0/no/false after trimming and lowercasing, and any other
            // string counts as absent.
            when {
                primitive.isBoolean -> primitive.asBoolean
                primitive.isNumber  -> primitive.asInt != 0
                else -> when (primitive.asString.trim().lowercase()) {
                    "1", "yes", "true"  -> true
                    "0", "no", "false"  -> false
                    else                -> null
                }
            }
        }

    private fun JsonElement.asIntOrNull(): Int? =
        runCatching {
            // Numeric primitives are read directly, and anything else is parsed from its string
            // form. Something like "12abc", or any element whose asString throws, yields null.
            if (isJsonPrimitive && asJsonPrimitive.isNumber) asInt else asString.toIntOrNull()
        }.getOrNull()

    private fun JsonElement.asLongOrNull(): Long? =
        runCatching {
            if (isJsonPrimitive && asJsonPrimitive.isNumber) asLong else asString.toLongOrNull()
        }.getOrNull()

    private fun JsonElement.asDoubleOrNull(): Double? =
        runCatching {
            if (isJsonPrimitive && asJsonPrimitive.isNumber) asDouble else asString.toDoubleOrNull()
        }.getOrNull()

    /**
     * Tries a strict ISO-8601 instant first. A space-separated date-time with no zone is then
     * retried as UTC by inserting T and appending Z. Anything still unparsable becomes the current
     * time.
     */
    private fun toEpochMillis(value: String): Long =
        runCatching { Instant.parse(value).toEpochMilli() }.getOrElse {
            runCatching { Instant.parse("${value.replace(' ', 'T')}Z").toEpochMilli() }
                .getOrElse { System.currentTimeMillis() }
        }

    /**
     * String.hashCode is stable for equal strings, which keeps fallback ids the same across runs.
     */
    private fun stableFallbackId(text: String): String = "memory-${text.hashCode()}"

    /**
     * The order matters: request ids are checked before operation ids, and snake_case before
     * camelCase.
     */
    private val UPLOAD_OPERATION_KEYS = arrayOf(
        "upload_request_id", "uploadRequestId",
        "upload_operation_id", "uploadOperationId",
        "operation_id", "operationId"
    )
}
