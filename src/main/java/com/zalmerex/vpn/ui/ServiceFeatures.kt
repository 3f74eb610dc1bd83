/*
 * Helpers for comparing client version strings and turning byte counts into short readable sizes.
 */
package com.zalmerex.vpn.ui

import android.text.Html
import com.zalmerex.vpn.data.AccountRepository
import com.zalmerex.vpn.data.AccountSession
import com.zalmerex.vpn.data.ClientVersion
import java.math.BigDecimal
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

fun isNewer(candidate: String, current: String): Boolean {
    // If either string fails to parse, the result is false rather than an error.
    val new = ClientVersion.parse(candidate) ?: return false
    val old = ClientVersion.parse(current) ?: return false
    return new > old
}

internal const val BytesPerPlanGb = 1_073_741_824L

fun dataSize(value: Long, empty: String = "0 B"): String {
    if (value <= 0L) return empty
    val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB", "EB")
    var size = value.toDouble()
    var unit = 0
    while (size >= 1024 && unit < units.lastIndex) {
        size /= 1024
        unit++
    }
    // Bytes and values of 100 or more get no decimals, so 1536 gives 1.5 KB and 157286400 gives
    // 150 MB.
    val decimals = if (unit == 0 || size >= 100) 0 else 1
    return "%.${decimals}f %s".format(Locale.ROOT, size, units[unit])
}

/*
 * Turns account-service JSON from the repository into display entries and performs ticket actions.
 * load picks an endpoint for each section, unwraps the list from either a bare array or an
 * object's "data" array, and maps each object to a ServiceEntry, dropping rows that lack a
 * required key. The ticket methods check their inputs with require, send the request, and use
 * check to insist the server answered exactly true. Shared private helpers treat blank and null
 * fields the same way in text, flags, HTML, prices and dates.
 */
internal class ServiceFeatures(private val repository: AccountRepository) {
    suspend fun load(section: ServiceSection, session: AccountSession): List<ServiceEntry> {
        return when (section) {
            ServiceSection.PLANS -> repository.request("user/plan/fetch", session = session)
                .objects().mapNotNull { plan ->
                    val name = plan.text("name") ?: return@mapNotNull null
                    // One PlanPrice per BillingPeriod whose field holds a non-negative cent count,
                    // so 1990 becomes ¥19.90; periods that are missing, unparsable or negative are
                    // skipped, so the list may be empty.
                    val prices = BillingPeriod.entries.mapNotNull { period ->
                        plan.text(period.field)?.toLongOrNull()?.takeIf { it >= 0 }?.let { cents ->
                            PlanPrice(period, currency(cents))
                        }
                    }
                    // dataGb becomes null when missing, unparsable or negative, and id becomes null
                    // unless it is a positive integer.
                    ServiceEntry(
                        name,
                        plan.html("content"),
                        plan = PlanDetails(
                            dataGb = plan.text("transfer_enable")?.toLongOrNull()
                                ?.takeIf { it >= 0 },
                            prices = prices,
                            id = plan.text("id")?.toIntOrNull()?.takeIf { it > 0 },
                        ),
                    )
                }

            ServiceSection.ORDERS -> repository.request("orders", session = session)
                .objects().mapNotNull { order ->
                    val trade = order.text("trade_no") ?: return@mapNotNull null
                    // A missing or non-integer status reads as -1 and falls to the unknown label.
                    val status = when (order.optInt("status", -1)) {
                        0 -> Copy("待支付", "Pending payment")
                        1 -> Copy("处理中", "Processing")
                        2 -> Copy("已取消", "Cancelled")
                        3 -> Copy("已完成", "Completed")
                        4 -> Copy("已折抵", "Discounted")
                        else -> Copy("状态未知", "Unknown status")
                    }
                    // The title falls back to the trade number when there is no plan name.
                    // distinct drops the price if it equals the trade text, and orderNumber is
                    // set only for status 0 or 1.
                    ServiceEntry(
                        title = order.optJSONObject("plan")?.text("name") ?: trade,
                        detail = listOf(trade, order.optString("total_amount").toLongOrNull()?.let(::currency))
                            .filterNotNull().distinct().joinToString(" · "),
                        date = order.date("created_at"),
                        badge = status,
                        orderNumber = trade.takeIf { order.optInt("status", -1) in 0..1 },
                    )
                }

            ServiceSection.TRAFFIC -> repository.request("user/stat/getTrafficLog", session = session)
                .objects().map { row ->
                    val upload = row.optLong("u").coerceAtLeast(0)
                    // optLong gives 0 for missing fields, and negatives are clamped to 0, so both
                    // counters are never below zero.
                    val download = row.optLong("d").coerceAtLeast(0)
                    // record_at is shown as yyyy-MM-dd in the root locale, and a missing value
                    // shows a dash.
                    ServiceEntry(
                        title = row.date("record_at", SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)).ifBlank { "—" },
                        detail = "↑ ${dataSize(upload)}  ↓ ${dataSize(download)}",
                    )
                }

            // Requests only the first page of 20 notices, and notices without a title are dropped.
            ServiceSection.NEWS -> repository.request(
                "user/notice/fetch",
                session = session,
                parameters = JSONObject().put("current", "1").put("pageSize", "20"),
            ).objects().mapNotNull { notice ->
                ServiceEntry(
                    title = notice.text("title") ?: return@mapNotNull null,
                    detail = notice.html("content"),
                    date = notice.date("created_at"),
                )
            }

            // Tickets without a positive id are dropped, while a missing subject becomes an empty
            // title.
            ServiceSection.TICKETS -> repository.request("tickets", session = session)
                .objects().mapNotNull { ticket ->
                    ServiceEntry(
                        title = ticket.text("subject").orEmpty(),
                        date = ticket.date("updated_at"),
                        badge = when {
                            // Closed takes precedence over answered, and either flag counts only
                            // when its text is "1" or "true".
                            ticket.bool("status") -> Copy("已关闭", "Closed")
                            ticket.bool("reply_status") -> Copy("已回复", "Answered")
                            else -> Copy("待回复", "Awaiting reply")
                        },
                        id = ticket.optInt("id").takeIf { it > 0 } ?: return@mapNotNull null,
                    )
                }

            ServiceSection.INVITES, ServiceSection.SUPPORT,
            ServiceSection.ACCOUNT, ServiceSection.SETTINGS -> emptyList()
        }
    }

    suspend fun ticket(id: Int, session: AccountSession): TicketThread {
        // The fetched detail must carry the same id, or check throws IllegalStateException.
        require(id > 0)
        val detail = repository.request("tickets", session = session, parameters = JSONObject().put("id", id)) as? JSONObject
            ?: error("Invalid ticket payload")
        check(detail.optInt("id") == id)
        // Messages are sorted by ascending id so the last element is the newest. Blank messages
        // are removed from the display list but still count for the awaiting test below.
        val sorted = detail.optJSONArray("message")
            .objects()
            .sortedBy { it.optInt("id") }
        val messages = sorted
            .mapNotNull { message ->
                ServiceEntry(
                    title = "",
                    detail = message.text("message") ?: return@mapNotNull null,
                    badge = if (message.bool("is_me")) Copy("我", "Me") else Copy("客服", "Support"),
                )
            }
        // Open only when status reads "0" or "false", so a missing status allows neither replying
        // nor closing.
        val open = detail.text("status")?.lowercase(Locale.ROOT) in setOf("0", "false")
        // The last message coming from support means the user is expected to answer.
        val awaiting = sorted
            .lastOrNull()?.text("is_me")?.lowercase(Locale.ROOT) in setOf("0", "false")
        // Example: with status "0" and the newest message having is_me "0", both canReply and
        // canClose are true; if is_me is "1", only canClose is.
        return TicketThread(messages, canReply = open && awaiting, canClose = open)
    }

    suspend fun replyTicket(session: AccountSession, id: Int, content: String) {
        require(id > 0)
        val message = content.trim()
        // The limit counts UTF-8 bytes of the trimmed text, so 20,000 three-byte characters
        // (60,000 bytes) pass, while an empty or whitespace-only message fails.
        require(message.toByteArray(Charsets.UTF_8).size in 1 until 65536)
        // Any response other than Boolean true, including true as a string, throws
        // IllegalStateException.
        check(repository.request(
            "tickets/$id/messages",
            method = "POST",
            session = session,
            parameters = JSONObject().put("message", message),
        ) == true)
    }

    suspend fun closeTicket(session: AccountSession, id: Int) {
        require(id > 0)
        check(repository.request("tickets/$id/close", method = "POST", session = session) == true)
    }

    suspend fun createTicket(session: AccountSession, subject: String, content: String) {
        val title = subject.trim()
        val message = content.trim()
        // The title is counted in chars, must be 1 to 255 after trimming, and may contain no
        // control characters such as newlines.
        require(title.length in 1..255 && title.none(Char::isISOControl))
        require(message.toByteArray(Charsets.UTF_8).size in 1 until 65536)
        check(repository.request(
            "tickets",
            method = "POST",
            session = session,
            parameters = JSONObject().put("subject", title).put("message", message).put("level", 0),
        ) == true)
    }

    /**
     * optString turns JSON null into a non-empty string, so the isNull test is what makes null
     * read as absent; blank text also yields null.
     */
    private fun JSONObject.text(key: String) = optString(key).trim().takeIf { it.isNotEmpty() && !isNull(key) }

    private fun JSONObject.bool(key: String) = text(key)?.lowercase(Locale.ROOT) in setOf("1", "true")

    /**
     * Only the first 18,000 chars are parsed, and the result is plain text with markup removed.
     */
    private fun JSONObject.html(key: String) = text(key)?.take(18_000)?.let {
        Html.fromHtml(it, Html.FROM_HTML_MODE_COMPACT).toString().trim()
    }.orEmpty()

    /**
     * Scale 2 places the decimal point two digits left, so 5 gives ¥0.05, and toPlainString keeps
     * the output out of exponent form.
     */
    private fun currency(cents: Long) = "¥" + BigDecimal.valueOf(cents, 2).toPlainString()

    // Numeric values are Unix timestamps in seconds; anything else is shown as given.
    private fun JSONObject.date(key: String, format: SimpleDateFormat? = null): String {
        // Values from 1 up to but not including 32,503,680,000 are read as seconds; anything else
        // returns the raw text cut to 32 chars, or an empty string if absent.
        val seconds = text(key)?.toLongOrNull()?.takeIf { it in 1 until 32_503_680_000 } ?: return text(key).orEmpty().take(32)
        // Without a format, a medium date style in the device locale is used, and seconds are
        // multiplied by 1000 for Date.
        return (format ?: DateFormat.getDateInstance(DateFormat.MEDIUM)).format(Date(seconds * 1000))
    }

    /**
     * Any other response type, or an object without a "data" array, throws IllegalStateException.
     */
    private fun Any?.objects() = when (this) {
        is JSONArray -> this
        is JSONObject -> optJSONArray("data") ?: error("Invalid list payload")
        else -> error("Invalid list payload")
    }.objects()

    private fun JSONArray?.objects(): List<JSONObject> {
        val values = this ?: return emptyList()
        // At most 300 items are read, and non-object elements are skipped; a null array gives an
        // empty list.
        return (0 until minOf(values.length(), 300)).mapNotNull { values.optJSONObject(it) }
    }
}
