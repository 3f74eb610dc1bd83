/*
 * Resets a password by validating the email, new password and verification code, then posting them
 * to the reset endpoint and checking the result with requireAuthAccepted.
 */
package com.zalmerex.vpn.data

import org.json.JSONObject

// Creates the password-reset request in Account Repository from submitted values.
internal class ResetPasswordRequest(
    private val email: String,
    private val password: String,
    private val code: String,
    private val repository: AccountRepository
) {

    // Runs this Account Repository request.
    suspend fun execute() {
        val normalizedEmail = email.trim()
        if (!AccountRepository.validEmail(normalizedEmail) || !AccountRepository.validPassword(password)) {
            throw ServiceException(ServiceProblem.INVALID_LOGIN)
        }

        val normalizedCode = AccountRepository.verificationValue(code, 128)
        // Unlike registration, the code is always required here, so an empty code fails before any
        // request is sent.
        if (normalizedCode.isEmpty()) {
            throw ServiceException(ServiceProblem.REJECTED)
        }

        // This uses request rather than requestUsing, so no bootstrap connection or session
        // revision is passed explicitly.
        val result = repository.request(
            "passport/auth/forget",
            "POST",
            parameters = JSONObject()
                .put("email", normalizedEmail)
                .put("password", password)
                .put("email_code", normalizedCode)
        )
        AccountRepository.requireAuthAccepted(result)
    }
}
