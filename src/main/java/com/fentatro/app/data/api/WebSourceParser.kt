/*
 * Builds a WebSource from a loosely shaped JSON object by trying many alternative key names across
 * the top-level object and the objects nested under it. parseWebSource first collects ordered
 * lists of scope objects: the top level, article and metadata wrappers, source-like objects with
 * their own metadata, and media objects. Each field takes the first non-blank value found,
 * scanning scopes in order and then names in order within a scope. Image candidates are ranked and
 * the first one resolveWebSourceImageProxyUrl accepts is used, and the assembled result passes
 * through sanitizeWebSource.
 */
package com.fentatro.app.data.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject

fun parseWebSource(value: JsonObject, apiBaseUrl: String = "https://app.example/"): WebSource? {
    val article = value.objects("article", "item", "story")
    val metadata = value.objects("metadata", "meta")
    // List order sets priority, so a top-level field beats the same field in an article wrapper,
    // which beats metadata.
    val basicScopes = listOf(value) + article + metadata
    val nestedSources = basicScopes.flatMap { scope ->
        scope.objects("source", "publisher", "publication", "outlet", "provider")
    }
    // Metadata is looked up only one level below each source object.
    val nestedMetadata = nestedSources.flatMap { scope -> scope.objects("metadata", "meta") }
    val informationScopes = basicScopes + nestedSources + nestedMetadata
    val mediaScopes = informationScopes.flatMap { scope ->
        scope.objects("image", "thumbnail", "cover", "preview", "preview_image", "previewImage", "media", "enclosure")
    }
    // A payload without any usable URL string yields null instead of a partial source.
    val url = basicScopes.firstString(
        "url", "link", "href", "article_url", "articleUrl", "canonical_url", "canonicalUrl"
    ) ?: return null
    // If no candidate resolves, imageUrl stays null.
    val imageProxyUrl = webSourceImageCandidates(informationScopes, mediaScopes).firstNotNullOfOrNull { candidate ->
        resolveWebSourceImageProxyUrl(candidate, apiBaseUrl)
    }
    // Keys such as "source" count for publisher only when they hold a string; an object there is
    // skipped by string(), so the nested source's name is used instead.
    return sanitizeWebSource(
        WebSource(
            title = basicScopes.firstString("title", "headline", "name") ?: "Источник",
            url = url,
            snippet = basicScopes.firstString("snippet", "description", "summary", "excerpt", "content"),
            publisher = informationScopes.firstString(
                "publisher", "publisher_name", "publisherName",
                "source_name", "sourceName", "site_name", "siteName",
                "publication", "outlet", "provider", "source"
            )
                ?: nestedSources.firstString("name", "title", "display_name", "displayName", "publisher", "site_name", "siteName"),
            publishedAt = informationScopes.firstScalar(
                "published_at", "publishedAt", "published",
                "published_date", "publishedDate", "published_time", "publishedTime",
                "publication_date", "publicationDate", "date_published", "datePublished",
                "pub_date", "pubDate", "iso_date", "isoDate",
                "date", "timestamp"
            ),
            imageUrl = imageProxyUrl,
            imageAlt = informationScopes.firstString(
                "image_alt", "imageAlt", "thumbnail_alt", "thumbnailAlt", "cover_alt",
                "coverAlt", "alt_text", "altText"
            ) ?: mediaScopes.firstString("alt", "alt_text", "altText", "caption", "description")
        ),
        apiBaseUrl
    )
}

/**
 * Ranking: proxy keys on article scopes, then proxy keys on media objects, then string "image"
 * values, then direct image URL keys, then media url/src/href; an object-valued "image" is reached
 * only through mediaScopes.
 */
private fun webSourceImageCandidates(
    articleScopes: List<JsonObject>,
    mediaScopes: List<JsonObject>
): List<String> {
    val candidates = buildList {
        articleScopes.forEach { scope ->
            addAll(
                scope.strings(
                    "image_proxy_url", "imageProxyUrl", "proxy_image_url", "proxyImageUrl",
                    "proxied_image_url", "proxiedImageUrl", "thumbnail_proxy_url", "thumbnailProxyUrl",
                    "cover_proxy_url", "coverProxyUrl", "image_proxy", "imageProxy", "proxy_url",
                    "proxyUrl"
                )
            )
        }
        mediaScopes.forEach { scope ->
            addAll(
                scope.strings(
                    "proxy_url", "proxyUrl", "image_proxy_url", "imageProxyUrl",
                    "proxied_url", "proxiedUrl", "cover_proxy_url", "coverProxyUrl"
                )
            )
        }
        articleScopes.forEach { scope -> addAll(scope.strings("image")) }
        articleScopes.forEach { scope ->
            addAll(
                scope.strings(
                    "image_url", "imageUrl", "thumbnail_url", "thumbnailUrl",
                    "cover_url", "coverUrl", "url_to_image", "urlToImage",
                    "lead_image_url", "leadImageUrl", "og_image_url", "ogImageUrl",
                    "og_image", "ogImage", "og:image", "thumbnail", "cover"
                )
            )
        }
        mediaScopes.forEach { scope -> addAll(scope.strings("url", "src", "href")) }
    }
    // distinct keeps the first occurrence, so a repeated URL keeps its highest rank and is
    // resolved once.
    return candidates.distinct()
}

private fun List<JsonObject>.firstString(vararg names: String): String? =
    firstNotNullOfOrNull { it.string(*names) }

private fun List<JsonObject>.firstScalar(vararg names: String): String? =
    firstNotNullOfOrNull { it.scalar(*names) }

/**
 * Only JSON string primitives count; whitespace-only text becomes null so the next name is tried,
 * e.g. {"title":"  ","headline":"News"} gives "News".
 */
private fun JsonObject.string(vararg names: String): String? =
    names.firstNotNullOfOrNull { name ->
        val primitive = get(name)?.takeIf(JsonElement::isJsonPrimitive)?.asJsonPrimitive
        if (primitive?.isString == true) primitive.asString.trim().ifBlank { null } else null
    }

/**
 * Also accepts numbers, so "timestamp": 1234 yields "1234"; booleans and nested values are
 * ignored.
 */
private fun JsonObject.scalar(vararg names: String): String? =
    names.firstNotNullOfOrNull { name ->
        val primitive = get(name)?.takeIf(JsonElement::isJsonPrimitive)?.asJsonPrimitive
        if (primitive?.isString == true || primitive?.isNumber == true) {
            primitive.asString.trim().ifBlank { null }
        } else {
            null
        }
    }

/**
 * Gives one entry per name holding a non-blank string, in the order of names.
 */
private fun JsonObject.strings(vararg names: String): List<String> =
    names.mapNotNull { name -> string(name) }

/**
 * Values under these names that are not objects are ignored, and each matching name adds one
 * object.
 */
private fun JsonObject.objects(vararg names: String): List<JsonObject> =
    names.mapNotNull { name -> get(name)?.takeIf(JsonElement::isJsonObject)?.asJsonObject }
