/*
 * Validates loosely typed checkout JSON values. Text is trimmed and size-limited, numbers must be
 * exact integers or bounded decimals, and payment links must end as https URIs. Helpers return
 * null for unusable input, while the JSONObject readers throw ServiceException with INVALID_DATA.
 *
 * Wraps the account service's order and payment endpoints as typed checkout calls: creating an
 * order, listing open ones, reading details, getting payment methods, starting a payment, polling
 * status and cancelling. Every call goes through the injected request function. Its raw reply is
 * passed through checkoutContainer, which turns JSON held in strings into objects. The reply is
 * then checked field by field, and any missing or malformed required value ends in
 * invalidCheckoutData. Periods are stored as plan price field names; periodAliases maps short
 * names onto them.
 */
package com.zalmerex.vpn.data

import java.math.BigDecimal
import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

internal fun Any?.checkoutText(maxBytes: Int): String? {
    val value = (this as? String)?.trim()?.takeIf(String::isNotEmpty) ?: return null
    // The limit counts UTF-8 bytes, not characters. Any control character left after trimming
    // rejects the value.
    if (value.any(Char::isISOControl) || value.toByteArray().size > maxBytes) return null
    return value
}

internal fun Any?.orderNumber(): String? = checkoutText(128)

private fun Any?.asDecimal(): BigDecimal? {
    if (this !is Number && this !is String) return null
    return toString().trim().toBigDecimalOrNull()
}

internal fun Any?.exactLong(): Long? {
    val decimal = asDecimal() ?: return null
    // Values with a fraction or beyond the Long range give null; "12.0" passes as 12, but "12.5"
    // does not.
    return runCatching { decimal.longValueExact() }.getOrNull()
}

internal fun Any?.positiveInt(): Int? {
    val value = exactLong() ?: return null
    return value.takeIf { it in 1..Int.MAX_VALUE.toLong() }?.toInt()
}

internal fun JSONObject.moneyCents(field: String, default: Long? = null): Long {
    val raw = opt(field)
    // The fallback applies only when a default is given. Otherwise absent, null, blank, negative
    // or non-integer values throw.
    if (default != null && (raw == null || raw == JSONObject.NULL || (raw is String && raw.isBlank()))) {
        return default
    }
    val value = raw.exactLong()
    return value?.takeIf { it >= 0 } ?: invalidCheckoutData()
}

internal fun JSONObject.numberOrDefault(field: String, default: BigDecimal): BigDecimal {
    val raw = opt(field)
    if (raw == null || raw == JSONObject.NULL || (raw is String && raw.isBlank())) return default
    val value = raw.asDecimal() ?: invalidCheckoutData()
    // Scale must lie in -32..32 and precision must be at most 38 digits, so "1e40" (scale -40) is
    // rejected.
    if (value.scale() !in -32 until 33 || value.precision() > 38) invalidCheckoutData()
    return value
}

internal fun Any?.isCheckoutFlagTrue(): Boolean {
    // Numbers and numeric strings equal to one, such as "1.00", also count as true.
    return this == true || (this is String && equals("true", ignoreCase = true)) ||
        asDecimal()?.compareTo(BigDecimal.ONE) == 0
}

// Relative payment links are resolved against the base, and only safe https results are returned.
internal fun Any?.paymentUri(base: String? = null): URI? {
    val raw = checkoutText(4096) ?: return null
    val uri = runCatching { URI(raw) }.getOrNull() ?: return null
    if (uri.isAbsolute) return uri.takeIf(URI::isSafeCheckoutHttps)
    if (uri.rawAuthority != null || uri.toString().startsWith("//")) return null
    val origin = base.checkoutText(4096)?.let { runCatching { URI(it) }.getOrNull() } ?: return null
    return origin.takeIf(URI::isSafeCheckoutHttps)?.resolve(uri)?.takeIf(URI::isSafeCheckoutHttps)
}

private fun URI.isSafeCheckoutHttps(): Boolean {
    return scheme.equals("https", ignoreCase = true) && !host.isNullOrBlank() && rawUserInfo == null &&
        (port == -1 || port in 1..0xFFFF)
}

// Checks the raw and the URL-decoded text for the token; undecodable text counts as exposing it.
internal fun String.exposesAuthorization(token: String): Boolean {
    val decoded = runCatching {
        // Plus signs are escaped first so that decoding keeps them literal instead of turning them
        // into spaces.
        URLDecoder.decode(replace("+", "%2B"), Charsets.UTF_8.name())
    }.getOrElse { return true }
    return listOf(this, decoded).any { candidate ->
        if (token.length >= 16) {
            candidate.contains(token)
        } else {
            candidate.split(urlComponentSeparators).any { it == token }
        }
    }
}

private val urlComponentSeparators = Regex("[/?&=#]")

internal fun invalidCheckoutData(): Nothing = throw ServiceException(ServiceProblem.INVALID_DATA)

/**
 * The request function takes a path, an HTTP method, the session and a JSON body, and returns the
 * decoded reply. websiteUrl supplies the base that type-1 checkout links are resolved against.
 */
class CheckoutRepository internal constructor(
    private val request: suspend (String, String, AccountSession, JSONObject) -> Any?,
    private val websiteUrl: () -> String? = { null },
) {
    // Delegates both the requests and the website base to the given AccountRepository.
    internal constructor(account: AccountRepository) : this(
        request = account::request,
        websiteUrl = { account.websiteUrl },
    )

    // period must already be a price field name such as "month_price"; an alias like "monthly"
    // fails the require.
    suspend fun createOrder(session: AccountSession, planId: Int, period: String): String {
        require(planId > 0 && period in billingFields)
        val body = JSONObject().put("plan_id", planId).put("period", period)
        val result = request("user/order/save", "POST", session, body)
        return result.orderNumber() ?: invalidCheckoutData()
    }

    // Rows whose status is not PENDING or PROCESSING are mapped to null and then dropped. A row
    // missing a status fails the whole list. When order numbers repeat, only the first row is
    // kept.
    suspend fun openOrders(session: AccountSession): List<CheckoutOrder> =
        checkoutList(request("orders", "GET", session, JSONObject())) { row ->
            val status = parseStatus(row.opt("status").exactLong() ?: invalidCheckoutData())
            if (status == CheckoutOrderStatus.PENDING || status == CheckoutOrderStatus.PROCESSING) parseOrder(row) else null
        }
            .filterNotNull()
            .distinctBy { it.orderNumber }

    // The reply must be a JSON object whose trade_no equals the requested number; otherwise it
    // counts as invalid data.
    suspend fun orderDetails(session: AccountSession, orderNumber: String): CheckoutOrder =
        checkoutContainer(request("user/order/detail", "GET", session, orderParameters(orderNumber)))
            .let { if (it is JSONObject) it else invalidCheckoutData() }
            .let(::parseOrder)
            .takeIf { it.orderNumber == orderNumber } ?: invalidCheckoutData()

    // A missing fixed fee counts as 0 cents and a missing percentage as zero. Methods with a
    // repeated id keep only the first entry.
    suspend fun paymentMethods(session: AccountSession): List<CheckoutPaymentMethod> =
        checkoutList(request("user/order/getPaymentMethod", "GET", session, JSONObject())) { row ->
            CheckoutPaymentMethod(
                id = row.opt("id").positiveInt() ?: invalidCheckoutData(),
                name = row.opt("name").checkoutText(256) ?: invalidCheckoutData(),
                fixedFeeCents = row.moneyCents("handling_fee_fixed", 0L),
                percentageFee = row.numberOrDefault("handling_fee_percent", BigDecimal.ZERO),
            )
        }.distinctBy { it.id }

    suspend fun checkout(
        session: AccountSession,
        orderNumber: String,
        methodId: Int?,
    ): CheckoutResult {
        require(methodId == null || methodId > 0)
        val body = orderParameters(orderNumber).apply {
            methodId?.let { put("method", it) }
        }
        val root = checkoutContainer(request("user/order/checkout", "POST", session, body))
        val container = root as? JSONObject
        // A type field that is present but not an exact integer is rejected outright. An absent
        // type, or a reply that is not an object, gives null.
        val type = when {
            container?.has("type") == true -> container.opt("type").exactLong()
                ?: throw UnsupportedCheckoutException()
            else -> null
        }
        val data = if (container != null) container.opt("data") else root
        // Without a wrapping object, only a bare true counts as done.
        val done = if (container != null) data.isCheckoutFlagTrue() else data == true
        // Types -1 and 2 never give a link, so unless the order is done they throw below. Type 1
        // resolves relative links against the website base. Unlisted types also end in the
        // exception.
        val uri = when (type) {
            -1L, 2L -> { if (done) return CheckoutResult.AwaitingStatus; null }
            0L -> data.paymentUri()
            1L -> data.paymentUri(websiteUrl())
            null -> if (done) return CheckoutResult.AwaitingStatus else data.paymentUri()
            else -> null
        }
        // A link that would carry the session's authorization value is refused and never returned.
        val safeUri = uri
            ?.toASCIIString()
            ?.takeIf { !it.exposesAuthorization(EncryptedGateway.normalizedAuthorization(session.authorization)) }
            ?: throw UnsupportedCheckoutException()
        return CheckoutResult.Browser(safeUri)
    }

    suspend fun orderStatus(session: AccountSession, orderNumber: String): CheckoutOrderStatus {
        // A data field is unwrapped when present. An object without one is used as is, then fails
        // exactLong and is reported as invalid.
        val result = checkoutContainer(request("user/order/check", "GET", session, orderParameters(orderNumber)))
            .let { if (it is JSONObject) it.opt("data") ?: it else it }
        return parseStatus(result.exactLong() ?: invalidCheckoutData())
    }

    suspend fun cancelOrder(session: AccountSession, orderNumber: String) {
        // Only a literal true reply counts as success; anything else, including "true" as a
        // string, is a rejection.
        if (request("user/order/cancel", "POST", session, orderParameters(orderNumber)) != true) {
            throw ServiceException(ServiceProblem.REJECTED)
        }
    }

    private fun parseOrder(row: JSONObject): CheckoutOrder {
        val plan = row.optJSONObject("plan")
        // The period is accepted as a price field name or as a known alias mapped onto one.
        // Unknown values become null, as do creation times outside the accepted range. The plan id
        // falls back to the nested plan's id.
        val rawPeriod = row.string("period")
        return CheckoutOrder(
            orderNumber = row.opt("trade_no").orderNumber() ?: invalidCheckoutData(),
            planName = plan?.opt("name")?.checkoutText(256),
            period = rawPeriod?.takeIf { it in billingFields } ?: periodAliases[rawPeriod],
            amountDueCents = row.moneyCents("total_amount"),
            balanceAppliedCents = row.moneyCents("balance_amount", 0L),
            status = parseStatus(row.opt("status").exactLong() ?: invalidCheckoutData()),
            createdAt = row.opt("created_at").exactLong()?.takeIf { it in 1..253_402_300_799L },
            planId = row.opt("plan_id").positiveInt() ?: plan?.opt("id").positiveInt(),
        )
    }

    // Unlisted codes give UNKNOWN instead of failing.
    private fun parseStatus(code: Long): CheckoutOrderStatus = when (code) {
        0L -> CheckoutOrderStatus.PENDING
        1L -> CheckoutOrderStatus.PROCESSING
        2L -> CheckoutOrderStatus.CANCELLED
        3L -> CheckoutOrderStatus.COMPLETED
        4L -> CheckoutOrderStatus.DISCOUNTED
        else -> CheckoutOrderStatus.UNKNOWN
    }

    private fun orderParameters(orderNumber: String): JSONObject {
        // The number must pass through orderNumber unchanged, so any value it would alter or
        // reject throws IllegalArgumentException.
        require(orderNumber.orderNumber() == orderNumber)
        return JSONObject().put("trade_no", orderNumber)
    }

    private fun <T> checkoutList(
        value: Any?,
        parseRow: (JSONObject) -> T,
    ): List<T> {
        // Accepts either a bare array or an object whose data field is an array.
        val array = when (val container = checkoutContainer(value)) {
            is JSONArray -> container
            is JSONObject -> container.optJSONArray("data")
            else -> null
        } ?: invalidCheckoutData()
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                // A single element that is not an object invalidates the whole list.
                add(parseRow(array.optJSONObject(index) ?: invalidCheckoutData()))
            }
        }
    }

    // Strings holding JSON objects or arrays are parsed; anything else is returned unchanged.
    private fun checkoutContainer(value: Any?): Any? {
        if (value !is String) return value
        val trimmed = value.trimStart()
        return when {
            // If the text looks like JSON but fails to parse, the original string is returned.
            trimmed.startsWith("{") -> runCatching { JSONObject(value) }.getOrNull() ?: value
            trimmed.startsWith("[") -> runCatching { JSONArray(value) }.getOrNull() ?: value
            else -> value
        }
    }

    private companion object {
        val periodAliases = mapOf(
            "monthly" to "month_price",
            "quarterly" to "quarter_price",
            "half_yearly" to "half_year_price",
            "yearly" to "year_price",
            "two_yearly" to "two_year_price",
            "three_yearly" to "three_year_price",
            "onetime" to "onetime_price",
            "reset_traffic" to "reset_price",
        )
        /**
         * The set of price field names that createOrder and parseOrder accept as periods.
         */
        val billingFields = periodAliases.values.toSet()
    }
}
