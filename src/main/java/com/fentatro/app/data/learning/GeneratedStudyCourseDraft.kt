/*
 * Converts a generated study course into a StudyCourseDraft, copying title, summary, cards and
 * questions in order while bounding only the source name and MIME type. Each card and question
 * gets a StudySourceReference whose page comes from its source label through studyPageFromLabel
 * and the regex at the bottom, so a label without a positive number gives a null page.
 */
package com.fentatro.app.data.learning

import com.fentatro.app.data.features.GeneratedStudyCourse

/**
 * Title, summary, card text, options and correctIndex pass through unchecked; only the two
 * metadata strings are trimmed, defaulted and capped at 240 and 160 code points.
 */
fun GeneratedStudyCourse.toStudyCourseDraft(
    sourceName: String,
    sourceMimeType: String = "application/octet-stream"
): StudyCourseDraft = StudyCourseDraft(
    title = title,
    description = summary,
    sourceName = sourceName.boundedStudyMetadata(
        maximumCodePoints = 240,
        fallback = "Материал из чата"
    ),
    sourceMimeType = sourceMimeType.boundedStudyMetadata(
        maximumCodePoints = 160,
        fallback = "application/octet-stream"
    ),
    cards = cards.map { card ->
        StudyCardDraft(
            front = card.front,
            back = card.back,
            source = StudySourceReference(
                page = studyPageFromLabel(card.sourceLabel),
                label = card.sourceLabel,
                quote = card.sourceQuote
            )
        )
    },
    questions = questions.map { question ->
        StudyQuestionDraft(
            prompt = question.question,
            options = question.options,
            correctOptionIndex = question.correctIndex,
            explanation = question.explanation,
            source = StudySourceReference(
                page = studyPageFromLabel(question.sourceLabel),
                label = question.sourceLabel,
                quote = question.sourceQuote
            )
        )
    }
)

/** Trims the value, falls back when blank and cuts it to at most [maximumCodePoints] code points. */
private fun String.boundedStudyMetadata(
    maximumCodePoints: Int,
    fallback: String
): String {
    // A value of only whitespace is replaced by the fallback before the length check.
    val normalized = trim().ifBlank { fallback }
    // Counting code points rather than chars keeps a surrogate pair such as an emoji whole.
    if (normalized.codePointCount(0, normalized.length) <= maximumCodePoints) return normalized
    // Cuts after the allowed code points, then drops trailing spaces the cut exposed, so the
    // result may be shorter than the limit.
    return normalized
        .substring(0, normalized.offsetByCodePoints(0, maximumCodePoints))
        .trimEnd()
}

/** Extracts a positive page number from labels such as "стр. 12" or "page 3". */
fun studyPageFromLabel(label: String): Int? =
    STUDY_PAGE_NUMBER_REGEX.find(label)?.groupValues?.getOrNull(1)?.toIntOrNull()?.takeIf { it > 0 }

/**
 * Only the first match counts; "page 3" gives 3, while "стр. 0" and digit runs too long for an Int
 * give null.
 */
private val STUDY_PAGE_NUMBER_REGEX =
    Regex("""(?:стр(?:аница)?|page)\s*[.:№#-]?\s*(\d+)""", RegexOption.IGNORE_CASE)
