@file:JvmName("ClientUpdateKt")

package com.zalmerex.vpn.data

import org.json.JSONObject

suspend fun resolveAndroidUpdate(
    ossUpdate: ClientUpdate?,
    authorization: String? = null,
    readGatewayConfig: suspend (String?) -> Any?
): ClientUpdate? {
    val config = try {
        try {
            readGatewayConfig(authorization)
        } catch (error: ServiceException) {
            if (authorization == null || error.problem != ServiceProblem.SIGN_IN_REQUIRED) throw error
            readGatewayConfig(null)
        }
    } catch (error: ServiceException) {
        if (ossUpdate != null && error.problem in gatewayUpdateFallbackProblems) return ossUpdate
        throw error
    }
    if (config !is JSONObject) {
        if (ossUpdate != null) return ossUpdate
        throw ServiceException(ServiceProblem.INVALID_DATA)
    }
    val android = config
        .optJSONObject("versions")
        ?.optJSONObject("android")
    return ClientUpdate.decode(android) ?: ossUpdate
}

private val gatewayUpdateFallbackProblems = setOf(
    ServiceProblem.NOT_CONNECTED,
    ServiceProblem.UNTRUSTED_RESPONSE,
    ServiceProblem.INVALID_DATA,
    ServiceProblem.REJECTED
)
