/*
 * Signs in with an email and password. Input that fails the email or password check is rejected
 * before any request. Otherwise it records the session revision, bootstraps, and passes the
 * trimmed email and password to authorize for the login endpoint.
 */
package com.zalmerex.vpn.data

import org.json.JSONObject

internal suspend fun AccountRepository.signInWithCredentials(
    email: String,
    password: String,
): AccountSession {
    val normalized = email.trim()
    if (!AccountRepository.validEmail(normalized) || !AccountRepository.validPassword(password)) {
        throw ServiceException(ServiceProblem.INVALID_LOGIN)
    }
    val signInRevision = sessionRevision
    val config = bootstrap()
    val body = JSONObject()
        .put("email", normalized)
        .put("password", password)
    return authorize(config, signInRevision, "passport/auth/login", normalized, body)
}
