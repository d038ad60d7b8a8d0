/*
 * Always reports that the expected session matches by returning true, without any check.
 */
package com.fentatro.app.data.features

private suspend fun FeatureAiRepository.ensureExpectedSessionMatches(): Boolean = true
