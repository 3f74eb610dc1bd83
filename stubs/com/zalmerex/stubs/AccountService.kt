/*
 * Stand-in for the brand's account service (sign-in and billing), which can't be had here: an
 * HTTPS server on this machine that serves the bootstrap envelope at BOOTSTRAP_PATH, the
 * encrypted API gateway at /newapi/<id>, the website's /api/mobileHandoff and its payment pages,
 * and the update APK at /apk/.
 * Users, sessions, the email codes it sends (read them through inbox), plans, orders, tickets,
 * invites and notices are kept in memory in the public collections below. As a billing stand-in
 * it answers unpaid: a new user has no plan and orders stay pending; the subscription follows the
 * user's completed orders only. Started by the tests and the launcher: start() / close().
 */
package com.zalmerex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.zalmerex.vpn.data.GatewayCrypto
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.yaml.snakeyaml.Yaml

object AccountService {
    // Settings. The brand's config.json points at https://localhost:28443/BOOTSTRAP_PATH.
    val host: String = System.getProperty("zalmerex.stub.host", "localhost")
    val port: Int = Integer.getInteger("zalmerex.stub.port", 28443)
    val origin = "https://$host:$port"
    const val BOOTSTRAP_PATH = "/oss/skyline.json"
    /** The stand-in service's keys; BrandKeys.kt seals them into assets/brand/service-keys.bin. */
    const val SITE_KEY = "skyline-stand-in-site-key"
    const val MASTER_KEY = "HCTKn_I_t1z53fRuyrBtkLdzKWTdKkPKTXP-fXBNNgu"
    private val keyStore = System.getProperty("zalmerex.stub.keystore", "target/stub-tls/localhost.p12")
    private const val KEY_STORE_PASSWORD = "stand-in"

    var emailVerify = true
    var inviteForce = false
    var recaptcha = false
    var crispWebsiteId: String? = "c65493ad-ca93-4218-a6d3-8e3fa3c27fc0"
    /** The Android version advertised (by `config` and the configuration's update), with the url that serves [androidApk]. */
    var androidVersion: String? = null
    /** The APK served at the advertised url: one the build made (pom: update-apk). */
    var androidApk = File("target/update.apk")
    var commissionRate = 10
    var currency = "CNY"
    var withdrawClosed = false
    val withdrawMethods = mutableListOf("Alipay", "USDT")
    val hiddenNodeIds = mutableSetOf("Internal relay")
    /** Tokyo's host in the profile resolves nowhere; its replacement is the address this server listens on. */
    val serverReplace = mutableMapOf("tokyo.stand-in.test" to InetAddress.getByName(host).hostAddress)
    /** The nodes are this server, but Singapore's port, where nothing listens. */
    val nodes = mutableListOf(
        Node("🇭🇰 Hong Kong 01"), Node("🇯🇵 Tokyo 01", server = "tokyo.stand-in.test"), Node("🇺🇸 Los Angeles 01"),
        Node("🇸🇬 Singapore 01", port = ServerSocket(0, 1, InetAddress.getByName(host)).use { it.localPort }), Node("Internal relay"),
    )
    val rules = mutableListOf("DOMAIN-SUFFIX,lan,DIRECT", "IP-CIDR,192.168.0.0/16,DIRECT,no-resolve", "MATCH,Proxy")

    // Store
    val users = mutableListOf<User>()
    val sessions = mutableMapOf<String, User>()
    val mail = mutableMapOf<String, MutableList<String>>()
    val plans = mutableListOf(
        Plan(1, "Basic", "<p>100 GB a month, every region</p>", 100,
            mapOf("month_price" to 1500L, "quarter_price" to 4200L, "year_price" to 15000L, "reset_price" to 1000L)),
        Plan(2, "Pro", "<p>300 GB a month, every region</p>", 300,
            mapOf("month_price" to 3000L, "half_year_price" to 16800L, "year_price" to 30000L)),
    )
    val paymentMethods = mutableListOf(PaymentMethod(1, "Alipay", 0, "0.6"), PaymentMethod(2, "Card", 30, "2.9"))
    val orders = mutableListOf<Order>()
    val traffic = mutableListOf<Traffic>()
    val tickets = mutableListOf<Ticket>()
    val inviteCodes = mutableListOf<InviteCode>()
    val notices = mutableListOf(
        Notice(1, "Welcome", "<p>Plans renew from your account page.</p>", now() - 86_400),
        Notice(2, "Maintenance", "<p>Tokyo nodes restart on Sunday at 03:00.</p>", now()),
    )
    private val codes = mutableMapOf<String, Pair<String, Long>>()
    private val quickLogins = mutableMapOf<String, Pair<User, Long>>()
    val websiteTickets = mutableMapOf<String, User>()
    private val nonces = mutableSetOf<String>()
    private var lastId = 100
    private var server: HttpsServer? = null
    private val key = GatewayCrypto.siteKey(SITE_KEY)

    class Node(val name: String, val port: Int = AccountService.port, val server: String = host, val type: String = "socks5")
    class User(val id: Int, val email: String, var password: String, val invitedBy: Int?, val createdAt: Long) {
        val token: String = GatewayCrypto.encode(GatewayCrypto.randomBytes(24))
        var balance = 0L
        var commissionTransferred = 0L
    }
    class Plan(val id: Int, val name: String, val content: String, val transferGb: Long, val prices: Map<String, Long>)
    class PaymentMethod(val id: Int, val name: String, val feeFixed: Long, val feePercent: String)
    class Order(
        val id: Int, val tradeNo: String, val userId: Int, val planId: Int, val period: String,
        val totalAmount: Long, val balanceAmount: Long, val createdAt: Long, var status: Int = 0,
    )
    class Traffic(val userId: Int, val recordAt: Long, val u: Long, val d: Long)
    class Ticket(val id: Int, val userId: Int, val subject: String, val level: Int, val createdAt: Long) {
        var status = 0
        var updatedAt = createdAt
        val messages = mutableListOf<Message>()
    }
    class Message(val id: Int, val fromUser: Boolean, val text: String, val createdAt: Long)
    class InviteCode(val id: Int, val userId: Int, val code: String, val createdAt: Long)
    class Notice(val id: Int, val title: String, val content: String, val createdAt: Long)
    private class Refusal(val status: Int, val code: String) : Exception()

    fun start() = synchronized(this) {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(keyStore).inputStream().use { load(it, KEY_STORE_PASSWORD.toCharArray()) }
        }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
                init(keys, KEY_STORE_PASSWORD.toCharArray())
            }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(host), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { handle(it) }
            start()
        }
    }

    fun close() = synchronized(this) {
        server?.stop(0)
        server = null
    }

    /** The codes sent to this address, oldest first, as its mailbox would show them. */
    fun inbox(email: String): List<String> = synchronized(this) { mail[email.lowercase()].orEmpty().toList() }

    private fun now() = Instant.now().epochSecond
    /** The next id of any record, as the store numbers them (tests that add records hold the lock). */
    fun nextId() = ++lastId
    private fun refuse(status: Int, code: String): Nothing = throw Refusal(status, code)

    private fun handle(exchange: HttpExchange) = try {
        val path = exchange.requestURI.rawPath
        val post = exchange.requestMethod == "POST"
        val (status, body) = synchronized(this) {
            try {
                when {
                    !post && path == BOOTSTRAP_PATH -> 200 to envelope()
                    post && path.startsWith("/newapi/") -> gateway(exchange, path)
                    post && path == "/api/mobileHandoff" -> handoff(exchange.requestBody.readNBytes(4096))
                    !post && path.startsWith("/pay/") -> paymentPage(path.removePrefix("/pay/"))
                    !post && path == "/apk/${androidApk.name}" -> 200 to androidApk.readBytes()
                    else -> 404 to null
                }
            } catch (_: Exception) {
                400 to null
            }
        }
        exchange.responseHeaders.set("Content-Type", if (path.startsWith("/pay/")) "text/html; charset=utf-8" else "application/json")
        exchange.sendResponseHeaders(status, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
    } finally {
        exchange.close()
    }

    private fun envelope(): ByteArray {
        val document = JSONObject()
            .put("config_version", 1)
            .put("panel_type", "v2board")
            .put("domains", JSONArray().put(origin))
            .put("contact", JSONObject().put("website", origin).put("crisp_website_id", crispWebsiteId))
            .put("gateway", JSONObject().put("site_key", SITE_KEY))
            .put("node_visibility", JSONObject().put("hidden_node_ids", JSONArray(hiddenNodeIds)))
            .put("server_replace", JSONObject(serverReplace as Map<*, *>).put("server_replace_enabled", serverReplace.isNotEmpty()))
        androidUpdate()?.let { document.put("update", JSONObject().put("latest", JSONObject().put("android", it))) }
        val salt = GatewayCrypto.randomBytes(16)
        val nonce = GatewayCrypto.randomBytes(12)
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
            val configKey = GatewayCrypto.deriveConfigKey(GatewayCrypto.decode(MASTER_KEY), salt)
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(configKey, "AES"), GCMParameterSpec(128, nonce))
            updateAAD("outline-mao.sky|1|A256GCM-HKDF-SHA256|mao-sky-2026-08-v1".encodeToByteArray())
            doFinal(document.toString().encodeToByteArray())
        }
        return JSONObject()
            .put("format", "outline-mao.sky")
            .put("v", 1)
            .put("alg", "A256GCM-HKDF-SHA256")
            .put("kid", "mao-sky-2026-08-v1")
            .put("salt", GatewayCrypto.encode(salt))
            .put("nonce", GatewayCrypto.encode(nonce))
            .put("ciphertext", GatewayCrypto.encode(sealed.copyOfRange(0, sealed.size - 16)))
            .put("tag", GatewayCrypto.encode(sealed.copyOfRange(sealed.size - 16, sealed.size)))
            .toString().encodeToByteArray()
    }

    /** Checks the request as sent by EncryptedGateway, answers the call and signs the reply for the same path. */
    private fun gateway(exchange: HttpExchange, path: String): Pair<Int, ByteArray?> {
        val body = exchange.requestBody.readNBytes(2_097_152)
        val headers = exchange.requestHeaders
        val timestamp = headers.getFirst("X-ZalmeRex-Timestamp")
        val nonce = headers.getFirst("X-ZalmeRex-Nonce")
        val signature = GatewayCrypto.sign(key, path, timestamp, nonce, body)
        val outer = JSONObject(body.decodeToString())
        require(path.removePrefix("/newapi/").let { it.length == 64 && GatewayCrypto.isBase64Url(it) })
        require(headers.getFirst("X-ZalmeRex-Encrypted") == "1" && abs(now() - timestamp.toLong()) <= 300)
        require(MessageDigest.isEqual(signature.toByteArray(), headers.getFirst("X-ZalmeRex-Signature").toByteArray()))
        require(outer.get("v") == 1 && outer.getString("ts") == timestamp && outer.getString("nonce") == nonce)
        require(nonce.length == 22 && nonces.add(nonce))
        val call = JSONObject(GatewayCrypto.decrypt(key, outer.getString("payload"), GatewayCrypto.context(path, timestamp, nonce)).decodeToString())
        val (status, answer) = try {
            200 to JSONObject().put("ok", true).put("data", route(call))
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("ok", false).put("code", refusal.code)
        } catch (_: JSONException) {
            422 to JSONObject().put("ok", false).put("code", "VALIDATION_ERROR")
        }
        val replyTimestamp = now().toString()
        val replyNonce = GatewayCrypto.encode(GatewayCrypto.randomBytes(16))
        val payload = GatewayCrypto.encrypt(key, answer.toString().encodeToByteArray(), GatewayCrypto.context(path, replyTimestamp, replyNonce))
        return status to JSONObject()
            .put("v", 1)
            .put("ts", replyTimestamp)
            .put("nonce", replyNonce)
            .put("payload", payload)
            .put("sig", GatewayCrypto.sign(key, path, replyTimestamp, replyNonce, GatewayCrypto.outerEnvelope(replyTimestamp, replyNonce, payload)))
            .toString().encodeToByteArray()
    }

    private fun route(call: JSONObject): Any {
        val path = call.getString("_path")
        val session = sessions[call.optString("auth_data").removePrefix("Bearer ")]
        val user by lazy { session ?: refuse(401, "AUTH_INVALID") }
        return when ("${call.getString("_method")} $path") {
            "GET guest/comm/config" -> JSONObject()
                .put("is_email_verify", if (emailVerify) 1 else 0)
                .put("is_invite_force", if (inviteForce) 1 else 0)
                .put("is_recaptcha", if (recaptcha) 1 else 0)
            "POST passport/comm/sendEmailVerify" -> sendCode(call.getString("email").trim())
            "POST passport/auth/register" -> register(call)
            "POST passport/auth/login" -> {
                val found = userByEmail(call.getString("email"))
                if (found == null || found.password != call.getString("password")) refuse(400, "AUTH_BUSINESS_ERROR")
                signIn(found)
            }
            "POST passport/auth/forget" -> {
                val found = userByEmail(call.getString("email")) ?: refuse(422, "VALIDATION_ERROR")
                takeCode(found.email, call.getString("email_code"))
                found.password = call.getString("password")
                true
            }
            "POST passport/auth/getQuickLoginUrl" -> {
                val verify = GatewayCrypto.encode(GatewayCrypto.randomBytes(24))
                quickLogins[verify] = user to now()
                "$origin/#/login?verify=$verify&redirect=dashboard"
            }
            "GET user/info" -> JSONObject()
                .put("email", user.email)
                .put("balance", user.balance)
                .put("commission_balance", commission(user, 3) - user.commissionTransferred)
                .put("created_at", user.createdAt)
            "GET user/getSubscribe" -> subscription(user)
            "GET client/app/getConfig" -> profile(call.getString("token"))
            "GET user/notice/fetch" -> page(notices.sortedByDescending { it.createdAt }, call, "pageSize") {
                JSONObject().put("id", it.id).put("title", it.title).put("content", it.content).put("created_at", it.createdAt)
            }
            "GET user/stat/getTrafficLog" -> JSONArray(traffic.filter { it.userId == user.id }.sortedByDescending { it.recordAt }.map {
                JSONObject().put("record_at", it.recordAt).put("u", it.u).put("d", it.d)
            })
            "GET user/plan/fetch" -> JSONArray(plans.map { plan ->
                JSONObject().put("id", plan.id).put("name", plan.name).put("content", plan.content)
                    .put("transfer_enable", plan.transferGb).apply { plan.prices.forEach { (field, cents) -> put(field, cents) } }
            })
            "GET orders" -> JSONArray(orders.filter { it.userId == user.id }.sortedByDescending { it.id }.map(::orderJson))
            "POST user/order/save" -> saveOrder(user, call)
            "GET user/order/detail" -> orderJson(order(user, call))
            "GET user/order/getPaymentMethod" -> JSONArray(paymentMethods.map {
                JSONObject().put("id", it.id).put("name", it.name)
                    .put("handling_fee_fixed", it.feeFixed).put("handling_fee_percent", it.feePercent)
            })
            "POST user/order/checkout" -> {
                val order = order(user, call)
                if (order.status != 0) refuse(400, "BUSINESS_ERROR")
                // Nothing due: accepted without a payment page; the order stays pending all the same.
                if (order.totalAmount == 0L) return JSONObject().put("type", -1).put("data", true)
                if (paymentMethods.none { it.id == call.getInt("method") }) refuse(422, "VALIDATION_ERROR")
                JSONObject().put("type", 1).put("data", "/pay/${order.tradeNo}")
            }
            "GET user/order/check" -> order(user, call).status
            "POST user/order/cancel" -> {
                val order = order(user, call)
                if (order.status != 0) refuse(400, "BUSINESS_ERROR")
                order.status = 2
                user.balance += order.balanceAmount
                true
            }
            "GET tickets" -> if (call.has("id")) ticketJson(ticket(user, call.getInt("id")), true) else {
                JSONArray(tickets.filter { it.userId == user.id }.sortedByDescending { it.updatedAt }.map { ticketJson(it, false) })
            }
            "POST tickets" -> {
                val subject = call.getString("subject").trim()
                val message = call.getString("message").trim()
                if (subject.isEmpty() || message.isEmpty()) refuse(422, "VALIDATION_ERROR")
                openTicket(user, subject, call.optInt("level"), message)
                true
            }
            "GET invites" -> JSONObject()
                .put("codes", JSONArray(inviteCodes.filter { it.userId == user.id }.map {
                    JSONObject().put("id", it.id).put("code", it.code).put("status", 0).put("created_at", it.createdAt)
                }))
                .put("stat", JSONArray()
                    .put(users.count { it.invitedBy == user.id })
                    .put(commission(user, 3))
                    .put(commission(user, 1))
                    .put(commission(user, 3) - user.commissionTransferred)
                    .put(commissionRate))
            "POST invites" -> {
                val code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
                inviteCodes += InviteCode(nextId(), user.id, code, now())
                true
            }
            "GET config" -> JSONObject()
                .put("links", JSONObject().put("invite", "$origin/#/register?code="))
                .put("versions", JSONObject().put("android", androidUpdate()))
            "GET user/comm/config" -> JSONObject()
                .put("withdraw_methods", JSONArray(withdrawMethods))
                .put("withdraw_close", if (withdrawClosed) 1 else 0)
                .put("currency", currency)
            "GET user/invite/details" -> page(commissionOrders(user, 3).sortedByDescending { it.id }, call, "page_size") {
                JSONObject().put("id", it.id).put("trade_no", it.tradeNo).put("order_amount", it.totalAmount)
                    .put("get_amount", it.totalAmount * commissionRate / 100).put("created_at", it.createdAt)
            }
            "POST user/transfer" -> {
                val cents = call.getLong("transfer_amount")
                if (cents <= 0 || cents > commission(user, 3) - user.commissionTransferred) refuse(422, "VALIDATION_ERROR")
                user.commissionTransferred += cents
                user.balance += cents
                true
            }
            "POST user/ticket/withdraw" -> {
                val method = call.getString("withdraw_method")
                val account = call.getString("withdraw_account").trim()
                if (withdrawClosed || method !in withdrawMethods || account.isEmpty()) refuse(422, "VALIDATION_ERROR")
                val available = commission(user, 3) - user.commissionTransferred
                if (available <= 0) refuse(400, "BUSINESS_ERROR")
                openTicket(user, "Commission withdrawal", 2, "Method: $method\nAccount: $account\nAmount: $available")
                true
            }
            else -> ticketAction(user, path, call) ?: refuse(404, "NOT_FOUND")
        }
    }

    private fun userByEmail(email: String) = users.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun signIn(user: User): JSONObject {
        val token = GatewayCrypto.encode(GatewayCrypto.randomBytes(32))
        sessions[token] = user
        return JSONObject().put("auth_data", token)
    }

    private fun sendCode(email: String): Boolean {
        if (!Regex("[^@\\s]+@[^@\\s]+").matches(email)) refuse(422, "VALIDATION_ERROR")
        val address = email.lowercase()
        codes[address]?.let { if (now() - it.second < 60) refuse(429, "RATE_LIMITED") }
        val code = (100_000..999_999).random().toString()
        codes[address] = code to now()
        mail.getOrPut(address) { mutableListOf() } += code
        return true
    }

    /** A code is good once, for ten minutes, and only the latest one sent to the address. */
    private fun takeCode(email: String, code: String) {
        val issued = codes[email.lowercase()]
        if (issued == null || issued.first != code.trim() || now() - issued.second > 600) refuse(422, "VALIDATION_ERROR")
        codes.remove(email.lowercase())
    }

    private fun register(call: JSONObject): JSONObject {
        val email = call.getString("email").trim()
        // With recaptcha on, this stub refuses every registration, whereas a V2Board panel with
        // reCAPTCHA enabled verifies the token sent with the request.
        if (!Regex("[^@\\s]+@[^@\\s]+").matches(email) || userByEmail(email) != null || recaptcha) refuse(422, "VALIDATION_ERROR")
        val invite = call.optString("invite_code").trim()
        val inviter = if (invite.isEmpty()) {
            if (inviteForce) refuse(422, "VALIDATION_ERROR") else null
        } else {
            inviteCodes.firstOrNull { it.code == invite } ?: refuse(422, "VALIDATION_ERROR")
        }
        if (emailVerify) takeCode(email, call.optString("email_code"))
        val user = User(nextId(), email, call.getString("password"), inviter?.userId, now())
        users += user
        return signIn(user)
    }

    private class Subscription(val plan: Plan?, val expiredAt: Long?, val used: Pair<Long, Long>)

    /** The plan of the latest completed order, running from that order; a completed reset clears the traffic counted. */
    private fun subscriptionOf(user: User): Subscription {
        val paid = orders.filter { it.userId == user.id && it.status == 3 }.sortedBy { it.id }
        val last = paid.lastOrNull { it.period != "reset_price" }
        val months = mapOf("month_price" to 1L, "quarter_price" to 3L, "half_year_price" to 6L, "year_price" to 12L,
            "two_year_price" to 24L, "three_year_price" to 36L)
        val expiredAt = last?.let { order ->
            months[order.period]?.let { Instant.ofEpochSecond(order.createdAt).atZone(ZoneOffset.UTC).plusMonths(it).toEpochSecond() }
        }
        val since = paid.lastOrNull { it.period == "reset_price" }?.createdAt ?: 0
        val records = traffic.filter { it.userId == user.id && it.recordAt >= since }
        return Subscription(last?.let { order -> plans.first { it.id == order.planId } }, expiredAt, records.sumOf { it.u } to records.sumOf { it.d })
    }

    private fun subscription(user: User): JSONObject {
        val current = subscriptionOf(user)
        return JSONObject()
            .put("email", user.email)
            .put("token", user.token)
            .put("plan_id", current.plan?.id ?: JSONObject.NULL)
            .put("plan", current.plan?.let { JSONObject().put("id", it.id).put("name", it.name) } ?: JSONObject.NULL)
            .put("expired_at", current.expiredAt ?: JSONObject.NULL)
            .put("u", current.used.first)
            .put("d", current.used.second)
            .put("transfer_enable", (current.plan?.transferGb ?: 0) * 1_073_741_824L)
    }

    /** The subscription profile: empty unless the user's plan is running and has traffic left. */
    private fun profile(token: String): String {
        val user = users.firstOrNull { it.token == token } ?: refuse(403, "FORBIDDEN")
        val current = subscriptionOf(user)
        val plan = current.plan ?: return ""
        if (current.expiredAt?.let { it <= now() } == true || current.used.first + current.used.second >= plan.transferGb * 1_073_741_824L) return ""
        return Yaml().dump(mapOf(
            "proxies" to nodes.map { mapOf("name" to it.name, "type" to it.type, "server" to it.server, "port" to it.port) },
            "proxy-groups" to listOf(mapOf("name" to "Proxy", "type" to "select", "proxies" to nodes.map { it.name })),
            "rules" to rules,
        ))
    }

    private fun order(user: User, call: JSONObject) =
        orders.firstOrNull { it.userId == user.id && it.tradeNo == call.getString("trade_no") } ?: refuse(404, "NOT_FOUND")

    private fun orderJson(order: Order): JSONObject {
        val plan = plans.first { it.id == order.planId }
        return JSONObject()
            .put("id", order.id)
            .put("trade_no", order.tradeNo)
            .put("plan_id", plan.id)
            .put("plan", JSONObject().put("id", plan.id).put("name", plan.name))
            .put("period", order.period)
            .put("total_amount", order.totalAmount)
            .put("balance_amount", order.balanceAmount)
            .put("status", order.status)
            .put("created_at", order.createdAt)
    }

    /** One pending order at a time; the user's balance pays what it can and comes back on cancel. */
    private fun saveOrder(user: User, call: JSONObject): String {
        val plan = plans.firstOrNull { it.id == call.getInt("plan_id") } ?: refuse(422, "VALIDATION_ERROR")
        val price = plan.prices[call.getString("period")] ?: refuse(422, "VALIDATION_ERROR")
        if (orders.any { it.userId == user.id && it.status == 0 }) refuse(400, "BUSINESS_ERROR")
        val balance = minOf(user.balance, price)
        user.balance -= balance
        val id = nextId()
        val order = Order(id, "${now()}%06d".format(id), user.id, plan.id, call.getString("period"), price - balance, balance, now())
        orders += order
        return order.tradeNo
    }

    private fun commissionOrders(user: User, status: Int) =
        orders.filter { order -> order.status == status && users.any { it.id == order.userId && it.invitedBy == user.id } }

    private fun commission(user: User, status: Int) = commissionOrders(user, status).sumOf { it.totalAmount * commissionRate / 100 }

    private fun <T> page(rows: List<T>, call: JSONObject, sizeField: String, json: (T) -> JSONObject): JSONObject {
        val size = call.optInt(sizeField, 10).coerceIn(1, 100)
        val current = call.optInt("current", 1).coerceAtLeast(1)
        return JSONObject()
            .put("data", JSONArray(rows.drop((current - 1) * size).take(size).map(json)))
            .put("total", rows.size)
    }

    private fun ticket(user: User, id: Int) = tickets.firstOrNull { it.id == id && it.userId == user.id } ?: refuse(404, "NOT_FOUND")

    private fun openTicket(user: User, subject: String, level: Int, message: String) {
        tickets += Ticket(nextId(), user.id, subject, level, now()).apply { messages += Message(nextId(), true, message, now()) }
    }

    private fun ticketJson(ticket: Ticket, withMessages: Boolean) = JSONObject()
        .put("id", ticket.id)
        .put("subject", ticket.subject)
        .put("level", ticket.level)
        .put("status", ticket.status)
        .put("reply_status", if (ticket.messages.lastOrNull()?.fromUser == false) 1 else 0)
        .put("created_at", ticket.createdAt)
        .put("updated_at", ticket.updatedAt)
        .apply {
            if (withMessages) put("message", JSONArray(ticket.messages.map {
                JSONObject().put("id", it.id).put("message", it.text).put("is_me", it.fromUser).put("created_at", it.createdAt)
            }))
        }

    /** POST tickets/<id>/messages answers support's last message; POST tickets/<id>/close closes. */
    private fun ticketAction(user: User, path: String, call: JSONObject): Boolean? {
        val (id, action) = Regex("tickets/([0-9]{1,9})/(messages|close)").matchEntire(path)?.destructured ?: return null
        val ticket = ticket(user, id.toInt())
        if (ticket.status != 0) refuse(400, "BUSINESS_ERROR")
        if (action == "close") {
            ticket.status = 1
        } else {
            val message = call.getString("message").trim()
            if (message.isEmpty() || ticket.messages.lastOrNull()?.fromUser != false) refuse(400, "BUSINESS_ERROR")
            ticket.messages += Message(nextId(), true, message, now())
        }
        ticket.updatedAt = now()
        return true
    }

    private fun androidUpdate() = androidVersion?.let {
        JSONObject().put("version", it).put("url", "$origin/apk/${androidApk.name}")
    }

    private fun handoff(body: ByteArray): Pair<Int, ByteArray?> {
        val (user, issued) = quickLogins.remove(JSONObject(body.decodeToString()).getString("proof")) ?: return 400 to null
        if (now() - issued > 300) return 400 to null
        val ticket = GatewayCrypto.encode(GatewayCrypto.randomBytes(32))
        websiteTickets[ticket] = user
        return 200 to JSONObject().put("ticket", ticket).toString().encodeToByteArray()
    }

    private fun paymentPage(tradeNo: String): Pair<Int, ByteArray?> {
        val order = orders.firstOrNull { it.tradeNo == tradeNo } ?: return 404 to null
        val state = if (order.status == 0) "awaiting payment; this stand-in takes none" else "status ${order.status}"
        return 200 to "<h1>Order $tradeNo</h1><p>${order.totalAmount / 100}.%02d $currency, $state</p>"
            .format(order.totalAmount % 100).encodeToByteArray()
    }
}
