/*
 * Registers an account by checking the input locally, loading the bootstrap configuration and its
 * registration requirements, and then sending the register call through the repository's authorize
 * step. Bad email or password input fails before any network call. The captcha and code
 * requirements are checked before the request body is built.
 */
package com.zalmerex.vpn.data

import org.json.JSONObject

// Creates the account registration request in Account Repository from submitted values.
internal class RegisterRequest(
    private val email: String,
    private val password: String,
    private val code: String,
    private val inviteCode: String,
    private val repository: AccountRepository
) {

    // Runs this Account Repository request with the latest loaded configuration.
    suspend fun execute(): AccountSession {
        val normalizedEmail = email.trim()
        if (!AccountRepository.validEmail(normalizedEmail) || !AccountRepository.validPassword(password)) {
            throw ServiceException(ServiceProblem.INVALID_LOGIN)
        }

        // Invite values get a larger limit (512) than email codes (128). An empty result counts as
        // no value supplied.
        val normalizedCode = AccountRepository.verificationValue(code, 128)
        val normalizedInvite = AccountRepository.verificationValue(inviteCode, 512)
        // The revision is read once, before bootstrap. The same revision and config then go to
        // the requirements check and to the final authorize call.
        val revision = repository.sessionRevision
        val config = repository.bootstrap()
        val requirements = repository.registrationRequirements(config, revision)

        if (requirements.requiresCaptcha) {
            throw ServiceException(ServiceProblem.CAPTCHA_REQUIRED)
        }

        // A required code that comes back empty fails as REJECTED. Optional codes that are empty
        // are simply left out of the body below.
        if ((requirements.requiresEmailCode && normalizedCode.isEmpty()) || (requirements.requiresInviteCode && normalizedInvite.isEmpty())) {
            throw ServiceException(ServiceProblem.REJECTED)
        }

        val body = JSONObject()
            .put("email", normalizedEmail)
            .put("password", password)

        if (normalizedCode.isNotEmpty()) {
            body.put("email_code", normalizedCode)
        }

        if (normalizedInvite.isNotEmpty()) {
            body.put("invite_code", normalizedInvite)
        }

        return repository.authorize(config, revision, "passport/auth/register", normalizedEmail, body)
    }
}
