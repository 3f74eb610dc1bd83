package com.zalmerex.vpn.data

import org.json.JSONObject

// Sends the Android update configuration request from Account Repository.
internal class AndroidUpdateRequest(
    private val repository: AccountRepository,
    private val config: AccountRepository.LoadedConfig,
    private val revision: Long
) {

    // Runs this Account Repository request with the given loaded configuration.
    suspend fun execute(authorization: String?): Any? =
        repository.requestUsing(
            config,
            revision,
            authorization,
            "config",
            "GET",
            JSONObject(),
            invalidateOnUnauthorized = false
        )
}
