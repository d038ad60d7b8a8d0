/*
 * Holds a job result's media link, media id and credits consumed; Gson fills url from whichever of
 * the nine listed JSON key names appears.
 */
package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

data class GenerationJobResultDto(
    @SerializedName(
        value = "url",
        alternate = [
            "result_url",
            "resultUrl",
            "image_url",
            "imageUrl",
            "video_url",
            "videoUrl",
            "media_url",
            "mediaUrl"
        ]
    )
    val url: String? = null,
    val mediaId: String? = null,
    val creditsConsumed: Int? = null
)
