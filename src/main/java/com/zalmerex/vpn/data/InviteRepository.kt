/*
 * Loads and changes a user's invite codes and commission through one injected request function,
 * which takes a path, an HTTP method, an optional session and JSON parameters and returns the
 * decoded payload. overview fetches the public invite link and the commission options alongside
 * the invite list. Only the invite list is required: if the other two fail, their fields are just
 * left null. transfer and withdraw first re-read the balance and currency and throw
 * CommissionChangedException if either differs from what the caller saw, and only then post the
 * change. A malformed reply becomes INVALID_DATA, and a false reply becomes REJECTED.
 *
 * Parses a decimal amount with at most two fraction digits into positive cents: "12.5" gives 1250
 * and ".05" gives 5, while "0", "1.234" or overlong input yield null.
 */
package com.zalmerex.vpn.data


import java.math.BigDecimal
import java.net.URI
import java.util.Currency
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * All I/O goes through request. Depending on the endpoint, its result is expected to be a
 * JSONObject, a JSONArray or a Boolean, and any other type is treated as invalid data.
 */
internal class InviteRepository(
    private val request: suspend (
        path: String,
        method: String,
        session: AccountSession?,
        parameters: JSONObject,
    ) -> Any?,
) {
    constructor(account: AccountRepository) : this(account::request)

    /**
     * coroutineScope cancels both async lookups if inviteData or the parsing of the codes throws.
     * The config request is sent with a null session.
     */
    suspend fun overview(session: AccountSession): InviteOverview = coroutineScope {
        val publicConfig = async {
            // If the invite link is missing or fails to load, each code only loses its inviteUrl.
            // SIGN_IN_REQUIRED and cancellation still propagate through optional.
            optional {
                val payload = request("config", "GET", null, JSONObject()).objectPayload()
                payload.optJSONObject("links")?.string("invite")
            }
        }
        val commission = async { optional { commissionOptions(session) } }
        val inviteData = inviteData(session)
        val codesArray = inviteData.optJSONArray("codes") ?: throw ServiceException(ServiceProblem.INVALID_DATA)
        val inviteLink = publicConfig.await()
        // One malformed entry fails the whole overview. After mapping, duplicate codes are dropped
        // and the first occurrence is kept.
        val codes = (0 until codesArray.length()).map { index ->
            val item = codesArray.optJSONObject(index) ?: throw ServiceException(ServiceProblem.INVALID_DATA)
            // Each code is trimmed, then must be 1 to 128 UTF-8 bytes with no control characters.
            // For example, " ab12 " becomes "ab12", but a code of only spaces becomes empty and
            // throws.
            val code = item.string("code")
                ?.trim()
                ?.takeIf { it.encodeToByteArray().size in 1..128 && it.none(Char::isISOControl) }
                ?: throw ServiceException(ServiceProblem.INVALID_DATA)
            InviteCode(
                code = code,
                createdAt = item.inviteDate("created_at"),
                shareUrl = inviteUrl(inviteLink, code),
            )
        }.distinctBy(InviteCode::code)
        // commissionOptions is null when optional swallowed a failure of the comm/config request.
        InviteOverview(
            codes = codes,
            statistics = inviteData.inviteStatistics(),
            options = commission.await(),
        )
    }

    /**
     * Pages are numbered from 1, so page 0 throws IllegalArgumentException before any request is
     * sent.
     */
    suspend fun details(session: AccountSession, page: Int): CommissionPage {
        require(page > 0)
        val parameters = JSONObject()
            .put("current", page)
            .put("page_size", DETAILS_PAGE_SIZE)
        val payload = request("user/invite/details", "GET", session, parameters)
        // The endpoint may reply with a bare array or with an object that holds the array under
        // "data". Both are accepted.
        val records = when (payload) {
            is JSONArray -> payload
            is JSONObject -> payload.optJSONArray("data")
            else -> null
        }
        records ?: throw ServiceException(ServiceProblem.INVALID_DATA)
        val decoded = (0 until records.length()).map { index ->
            val item = records.optJSONObject(index) ?: throw ServiceException(ServiceProblem.INVALID_DATA)
            // The id must be positive, and the trade number must be non-blank with no control
            // characters. Both amounts must pass decimal. Only the creation date may be null.
            CommissionRecord(
                id = item.integer("id")
                    ?.takeIf { it > 0 }
                    ?: throw ServiceException(ServiceProblem.INVALID_DATA),
                orderNumber = item.string("trade_no")
                    ?.takeIf { it.isNotBlank() && it.none(Char::isISOControl) }
                    ?: throw ServiceException(ServiceProblem.INVALID_DATA),
                orderAmountCents = decimal(item.opt("order_amount"))
                    ?: throw ServiceException(ServiceProblem.INVALID_DATA),
                commissionAmountCents = decimal(item.opt("get_amount"))
                    ?: throw ServiceException(ServiceProblem.INVALID_DATA),
                createdAt = item.inviteDate("created_at"),
            )
        }
        // The flag is true whenever the page comes back full, for example 10 records at page size
        // 10. A full last page therefore still reports more, and the next page will be empty.
        return CommissionPage(decoded, decoded.size >= DETAILS_PAGE_SIZE)
    }

    suspend fun createCode(session: AccountSession) {
        // Only a literal true reply counts as success.
        requireAccepted(request("invites", "POST", session, JSONObject()))
    }

    suspend fun transfer(
        session: AccountSession,
        cents: Long,
        expectedAvailableCents: BigDecimal,
        currencyCode: String,
    ) {
        // The amount must be positive and no larger than the balance the user saw. For example,
        // 500 cents against an expected 499.50 fails here.
        require(cents > 0 && BigDecimal.valueOf(cents) <= expectedAvailableCents)
        // Running the snapshot check before the post aborts the transfer if the balance or
        // currency changed since it was shown.
        checkCommissionSnapshot(session, expectedAvailableCents, currencyCode)
        requireAccepted(
            request(
                "user/transfer",
                "POST",
                session,
                JSONObject().put("transfer_amount", cents),
            ),
        )
    }

    suspend fun withdraw(
        session: AccountSession,
        method: String,
        payoutAccount: String,
        expectedAvailableCents: BigDecimal,
        currencyCode: String,
    ) {
        val account = payoutAccount.trim()
        // Only the expected balance is checked, not an amount, because no amount is sent. The
        // method must also still be listed by the server.
        require(
            expectedAvailableCents > BigDecimal.ZERO &&
                method.isNotBlank() &&
                method.none(Char::isISOControl) &&
                account.isNotEmpty() &&
                account.none { it.isISOControl() && it != '\n' },
        )
        val options = checkCommissionSnapshot(session, expectedAvailableCents, currencyCode)
        // The withdrawal is also refused if the server has closed withdrawals or no longer offers
        // the chosen method.
        if (options.withdrawalsClosed || method !in options.withdrawalMethods) {
            throw CommissionChangedException()
        }
        requireAccepted(
            request(
                "user/ticket/withdraw",
                "POST",
                session,
                JSONObject()
                    .put("withdraw_method", method)
                    .put("withdraw_account", account),
            ),
        )
    }

    /**
     * Options and statistics are fetched concurrently. compareTo is used so that 12.0 and 12.00
     * match, whereas equals would treat them as different because their scales differ.
     */
    private suspend fun checkCommissionSnapshot(
        session: AccountSession,
        expectedAvailableCents: BigDecimal,
        currencyCode: String,
    ): CommissionOptions = coroutineScope {
        val options = async { commissionOptions(session) }
        // A missing or negative balance becomes null here, which always aborts the change.
        val availableCents = inviteData(session).inviteStatistics().availableCommissionCents
        val current = options.await()
        if (
            availableCents == null ||
            availableCents.compareTo(expectedAvailableCents) != 0 ||
            current.currencyCode != currencyCode
        ) {
            throw CommissionChangedException()
        }
        current
    }

    private suspend fun commissionOptions(session: AccountSession): CommissionOptions {
        val payload = request("user/comm/config", "GET", session, JSONObject()).objectPayload()
        // Non-string, blank and control-character entries are dropped, and duplicates are removed.
        // A missing array gives an empty list, so withdraw then refuses every method.
        val methods = payload.optJSONArray("withdraw_methods")
            ?.let { array ->
                (0 until array.length())
                    .mapNotNull { array.opt(it) as? String }
                    .filter { it.isNotBlank() && it.none(Char::isISOControl) }
                    .distinct()
            }
            .orEmpty()
        // Validated through java.util.Currency. For example, " usd " becomes "USD", while an
        // unknown or missing value falls back to "CNY".
        val currency = payload.string("currency")
            ?.trim()
            ?.uppercase(Locale.ROOT)
            ?.let { value -> runCatching { Currency.getInstance(value).currencyCode }.getOrNull() }
            ?: "CNY"
        return CommissionOptions(
            withdrawalMethods = methods,
            withdrawalsClosed = when (val value = payload.opt("withdraw_close")) {
                // A missing or null value means open. A number means closed unless it is zero, so
                // 0.0 counts as open. A string means closed unless it is "0" or "false", so ""
                // counts as closed. Any other type counts as closed.
                null, JSONObject.NULL -> false
                is Boolean -> value
                is Number -> value.toString().toBigDecimalOrNull()?.signum() != 0
                is String -> value.trim().lowercase(Locale.ROOT).let { it != "0" && it != "false" }
                else -> true
            },
            currencyCode = currency,
        )
    }

    private suspend fun inviteData(session: AccountSession): JSONObject =
        request("invites", "GET", session, JSONObject()).objectPayload()

    /**
     * Swallows every ServiceException except SIGN_IN_REQUIRED. Cancellation is rethrown so
     * structured cancellation still works. Other exception types pass through unchanged.
     */
    private suspend fun <T> optional(work: suspend () -> T): T? = try {
        work()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: ServiceException) {
        if (exception.problem == ServiceProblem.SIGN_IN_REQUIRED) throw exception else null
    }

    private fun Any?.objectPayload(): JSONObject =
        this as? JSONObject ?: throw ServiceException(ServiceProblem.INVALID_DATA)

    /**
     * A Boolean reply is compared with true and false directly, and any other value, including
     * null, is invalid data.
     */
    private fun requireAccepted(value: Any?) {
        when (value) {
            true -> Unit
            false -> throw ServiceException(ServiceProblem.REJECTED)
            else -> throw ServiceException(ServiceProblem.INVALID_DATA)
        }
    }

    private companion object {
        private const val DETAILS_PAGE_SIZE = 10
        private const val HEX = "0123456789ABCDEF"
        private const val MAX_DATE_SECONDS = 32503680000L
        /**
         * Matches plain decimals only. "12.50" and "-3" pass, but "1e3", "+5" and ".5" do not.
         */
        private val decimalString = Regex("-?[0-9]+(?:\\.[0-9]+)?")

        /**
         * Numbers skip the regex and use their own toString. A Double of 1.0E10 becomes "1.0E10",
         * which parses with scale -9 and is therefore accepted. Text longer than 64 characters and
         * scales outside -32..32 give null.
         */
        fun decimal(value: Any?): BigDecimal? {
            val text = when (value) {
                is Number -> value.toString()
                is String -> value.trim().takeIf { decimalString.matches(it) } ?: return null
                else -> return null
            }
            if (text.length > 64) return null
            return text.toBigDecimalOrNull()?.takeIf { it.scale() in -32..32 }
        }

        /**
         * Reads the "stat" array by position, and a missing array or entry gives null. The
         * invited-user count must be a whole, non-negative number, so 3.5 fails longValueExact and
         * becomes null.
         */
        fun JSONObject.inviteStatistics(): InviteStatistics {
            val stats = optJSONArray("stat")
            fun stat(index: Int): BigDecimal? = decimal(stats?.opt(index))
            val invitedUsers = stat(0)
                ?.let { value -> runCatching { value.longValueExact() }.getOrNull() }
                ?.takeIf { it >= 0 }
            val pendingCommission = stat(2)
            val availableCommission = stat(3)?.takeIf { it.signum() >= 0 }
            val commissionRate = stat(4)
            return InviteStatistics(invitedUsers, commissionRate, pendingCommission, availableCommission)
        }

        /**
         * Only values from 1 through MAX_DATE_SECONDS are kept, so zero, negative or missing dates
         * become null.
         */
        fun JSONObject.inviteDate(key: String): Long? =
            integer(key)?.takeIf { it in 1..MAX_DATE_SECONDS }

        /**
         * The prefix must be at most 2048 bytes and end with '=' or '/', so the code is appended
         * either as a query value or as a path segment.
         */
        fun inviteUrl(raw: String?, code: String): String? {
            val prefix = raw?.trim()
                ?.takeIf { it.encodeToByteArray().size <= 2048 && (it.endsWith('=') || it.endsWith('/')) }
                ?: return null
            val base = inviteUri(prefix) ?: return null
            // Percent-encode the code, keeping only unreserved URI characters as they are.
            val encoded = StringBuilder()
            // Works on the UTF-8 bytes, so "a b" becomes "a%20b" and "é" becomes "%C3%A9".
            for (byte in code.encodeToByteArray()) {
                val value = byte.toInt() and 0xff
                val char = value.toChar()
                if (char in 'A'..'Z' || char in 'a'..'z' || char in '0'..'9' || char in "-._~") {
                    encoded.append(char)
                } else {
                    encoded.append('%').append(HEX[value shr 4]).append(HEX[value and 0xf])
                }
            }
            val resolved = inviteUri(prefix + encoded.toString()) ?: return null
            val result = resolved.toASCIIString()
            // The appended code must not move the link to another host or port.
            return if (base.host.equals(resolved.host, ignoreCase = true) && base.port == resolved.port) {
                result
            } else {
                null
            }
        }

        /**
         * Accepts only https URIs that have a non-blank host and no user info. A port of -1 means
         * no port was given.
         */
        fun inviteUri(raw: String): URI? {
            val uri = runCatching { URI(raw) }.getOrNull() ?: return null
            if (!uri.scheme.equals("https", ignoreCase = true)) return null
            val host = uri.host
            if (host == null || host.isBlank() || uri.rawUserInfo != null) return null
            if (uri.port != -1 && uri.port !in 1..65535) return null
            return uri
        }
    }
}

private val commissionAmount = Regex("""(?:[0-9]+(?:\.[0-9]{1,2})?|\.[0-9]{1,2})""")

internal fun parseCommissionAmountCents(raw: String): Long? {
    val value = raw.trim()
    if (
        value.length <= 32 &&
        commissionAmount.matches(value)
    ) {
        return runCatching {
            BigDecimal(value)
                .movePointRight(2)
                .longValueExact()
        }.getOrNull()
            ?.takeIf { it > 0L }
    }
    return null
}
