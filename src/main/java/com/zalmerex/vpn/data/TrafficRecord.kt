/*
 * One traffic sample: a recording time with upload and download bytes.
 */
package com.zalmerex.vpn.data

data class TrafficRecord(
    val recordedAt: Long,
    val uploadedBytes: Long,
    val downloadedBytes: Long,
)
