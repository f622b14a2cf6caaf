/*
 * Serializable metadata for one analytics event: two client timestamps, a sequence number and an
 * identifier string.
 */
package ru.quasavia.sdk.analytics.models

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsEventMeta(
    val clientEventTimestamp: Long,
    val clientUploadTimestamp: Long,
    val sequence: Int,
    val uuid: String
)
