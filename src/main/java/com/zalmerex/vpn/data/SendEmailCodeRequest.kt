/*
 * Requests an email verification code: it validates the address, checks the registration
 * requirements, and posts the send request for that address.
 */
package com.zalmerex.vpn.data

import org.json.JSONObject

// Sends the email verification code request from Account Repository.
internal class SendEmailCodeRequest(
    private val email: String,
    private val repository: AccountRepository
) {

    // Runs this Account Repository request with the latest loaded configuration.
    suspend fun execute() {
        val normalizedEmail = email.trim()
        if (!AccountRepository.validEmail(normalizedEmail)) {
            throw ServiceException(ServiceProblem.INVALID_LOGIN)
        }

        val revision = repository.sessionRevision
        val config = repository.bootstrap()
        val requirements = repository.registrationRequirements(config, revision)
        // A required captcha stops the send here, because the request body carries only the email.
        if (requirements.requiresCaptcha) {
            throw ServiceException(ServiceProblem.CAPTCHA_REQUIRED)
        }

        // The call reuses the config and revision loaded above, passing null as the third
        // argument. The result is then checked with requireAuthAccepted.
        val result = repository.requestUsing(
            config,
            revision,
            null,
            "passport/comm/sendEmailVerify",
            "POST",
            JSONObject().put("email", normalizedEmail)
        )
        AccountRepository.requireAuthAccepted(result)
    }
}
