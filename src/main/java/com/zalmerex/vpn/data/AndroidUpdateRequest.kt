package com.zalmerex.vpn.data

import org.json.JSONObject

// Sends the Android update configuration request from Account Repository.
internal class AndroidUpdateRequest(
    private val repository: AccountRepository,
    private val connection: AccountRepository.LoadedConfig,
    private val sessionVersion: Long
) {

    // Runs this Account Repository request with the given loaded configuration.
    suspend fun execute(booleanAvailability: String?): Any? =
        repository.requestUsing(
            connection,
            sessionVersion,
            booleanAvailability,
            "config",
            "GET",
            JSONObject(),
            invalidateOnUnauthorized = false
        )
}
