/*
 * Keeps the account signed in against a service whose configuration is fetched at run time:
 * bootstrap tries the packaged brand endpoints, decodes the response with packaged keys, and wraps
 * it in a LoadedConfig whose EncryptedGateway carries every API call. A config under 24 hours old,
 * held in memory or in a stored snapshot, is the fallback. Public operations first capture
 * sessionRevision, then bootstrap, then call through requestUsing. requestUsing checks before and
 * after each call that neither the revision nor the configured origin has changed, so a sign-out
 * or origin switch mid-call surfaces as SIGN_IN_REQUIRED. Session, remembered login and config
 * snapshot are stored as JSON in SecureRecords, and compound updates to loaded, activeSession and
 * sessionRevision happen under stateLock.
 *
 * Turns server JSON into a subscription status and registration requirement flags, dropping or
 * rejecting numbers that fall outside their valid ranges.
 */
package com.zalmerex.vpn.data


import android.content.Context
import android.os.Build
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

internal class AccountRepository(context: Context) {
    /**
     * Only the application context is kept, so the repository does not hold on to the Context
     * passed in.
     */
    private val app = context.applicationContext
    private val serviceConnections = ServiceConnections(app)
    private val records = SecureRecords(app)
    /**
     * Guards multi-step updates of the volatile fields and stored records; the fields are volatile
     * so checks such as requireCurrent can read them without taking the lock.
     */
    private val stateLock = Any()

    /**
     * Parsed on first access from bootstrap or userAgent. The asset read is capped at 16,384
     * bytes, and any failure, including a malformed file, becomes PACKAGE_CONFIGURATION; a failed
     * initialization is attempted again on the next access.
     */
    private val brand: BrandService by lazy {
        try {
            app.assets.open("brand/config.json").use { BrandService.parse(it.readLimited(16_384)) }
        } catch (_: Exception) {
            throw ServiceException(ServiceProblem.PACKAGE_CONFIGURATION)
        }
    }
    /**
     * Serializes bootstrap, so concurrent callers do not fetch in parallel; a caller that waited
     * usually finds the fresh config already in loaded.
     */
    private val bootstrapLock = Mutex()

    @Volatile private var loaded: LoadedConfig? = null
    @Volatile private var activeSession: AccountSession? = null
    /**
     * Incremented on every sign-in and sign-out. Operations capture it at their start and compare
     * it later to detect that the session changed underneath them.
     */
    @Volatile internal var sessionRevision: Long = 0L
        private set
    /**
     * Read and written only inside bootstrapLock, so the legacy record is removed at most once per
     * instance.
     */
    private var legacyProvisioningRemoved = false

    val settings = LocalSettings(app)
    /**
     * Both URLs stay null until some bootstrap has set loaded.
     */
    val websiteUrl: String? get() = loaded?.configuration?.website?.toASCIIString()
    val crispUrl: String? get() = loaded?.configuration?.crispUrl

    /**
     * force = true skips the fresh in-memory config, so endpoints are always tried; availability
     * reports whether the result is CURRENT or fell back to CACHED.
     */
    suspend fun loadServiceConfiguration(): ServiceAvailability = bootstrap(true).availability

    suspend fun signIn(email: String, password: String): AccountSession = withContext(Dispatchers.IO) {
        // Captured before bootstrap, so a sign-out while waiting on bootstrapLock makes the later
        // requireCurrent check fail instead of storing a new session.
        val revision = sessionRevision
        // Malformed input fails here with IllegalArgumentException, not ServiceException, and no
        // request is sent.
        require(validEmail(email) && validPassword(password))
        val client = bootstrap(false)
        authorize(
            client,
            revision,
            "passport/auth/login",
            email,
            JSONObject().put("email", email).put("password", password),
        )
    }

    suspend fun registrationRequirements(): RegistrationRequirements = withContext(Dispatchers.IO) {
        val revision = sessionRevision
        val client = bootstrap(false)
        registrationRequirements(client, revision)
    }

    /**
     * A null code or invite code is sent as an empty string.
     */
    suspend fun register(
        email: String,
        password: String,
        code: String?,
        inviteCode: String?,
    ): AccountSession = withContext(Dispatchers.IO) {
        val revision = sessionRevision
        require(validEmail(email) && validPassword(password))
        val client = bootstrap(false)
        authorize(
            client,
            revision,
            "passport/auth/register",
            email,
            JSONObject()
                .put("email", email)
                .put("password", password)
                .put("invite_code", inviteCode.orEmpty())
                .put("email_code", code.orEmpty())
                .put("channelValue", ""),
        )
    }

    suspend fun sendEmailCode(email: String) = withContext(Dispatchers.IO) {
        val revision = sessionRevision
        require(validEmail(email))
        val client = bootstrap(false)
        val result = requestUsing(
            client,
            revision,
            authorization = null,
            path = "passport/comm/sendEmailVerify",
            method = "POST",
            parameters = JSONObject().put("email", email),
        )
        // The endpoint must answer with a boolean: true passes, false becomes REJECTED.
        requireAuthAccepted(result)
    }

    suspend fun resetPassword(email: String, password: String, code: String) = withContext(Dispatchers.IO) {
        val revision = sessionRevision
        // The code is trimmed and checked by verificationValue below, which throws REJECTED before
        // any network call when it exceeds 64 characters or contains whitespace or control
        // characters.
        require(validEmail(email) && validPassword(password))
        val client = bootstrap(false)
        val result = requestUsing(
            client,
            revision,
            authorization = null,
            path = "passport/auth/forget",
            method = "POST",
            parameters = JSONObject()
                .put("email", email)
                .put("password", password)
                .put("email_code", verificationValue(code, 64)),
        )
        requireAuthAccepted(result)
    }

    /**
     * Takes an already bootstrapped config and captured revision, so callers that hold them avoid
     * a second bootstrap.
     */
    internal suspend fun registrationRequirements(config: LoadedConfig, revision: Long): RegistrationRequirements {
        val result = requestUsing(
            config,
            revision,
            authorization = null,
            path = "guest/comm/config",
            method = "GET",
            parameters = JSONObject(),
        ).asObject()
        return result.decodeRegistrationRequirements()
    }

    internal suspend fun authorize(
        config: LoadedConfig,
        revision: Long,
        path: String,
        address: String,
        fields: JSONObject,
    ): AccountSession {
        // Sent without authorization; the response must be an object with an auth_data string,
        // which becomes the session token.
        val result = requestUsing(config, revision, null, path, "POST", fields).asObject()
        val authorization = EncryptedGateway.normalizedAuthorization(result.requireString("auth_data"))
        val session = AccountSession(address, authorization, config.origin)
        // A cancelled sign-in stops here, before anything is stored or published.
        currentCoroutineContext().ensureActive()
        synchronized(stateLock) {
            // Rechecked under the lock, so a sign-out or origin switch between the response and
            // this commit rejects the new session.
            requireCurrent(config, revision)
            val stored = JSONObject()
                .put("email", session.email)
                .put("authorization", session.authorization)
                .put("origin", session.origin)
            storeObject(SESSION, stored)
            if (!address.equals(activeSession?.email, ignoreCase = true)) {
                settings.selectedNodeId = null
            }
            activeSession = session
            // Bumping the revision makes any call started under the previous session fail its next
            // requireCurrent check.
            sessionRevision++
        }
        return session
    }

    suspend fun restoreSession(): AccountSession? = withContext(Dispatchers.IO) {
        val revision = sessionRevision
        // No stored record means nothing to restore; a corrupt record throws STORAGE from
        // loadObject.
        val stored = loadObject(SESSION) ?: return@withContext null
        val session = AccountSession(
            stored.requireString("email"),
            EncryptedGateway.normalizedAuthorization(stored.requireString("authorization")),
            stored.requireString("origin"),
        )
        if (!validEmail(session.email)) throw ServiceException(ServiceProblem.INVALID_DATA)

        val client = bootstrap(false)
        // A session stored for another service origin is dropped, but only if no sign-in or
        // sign-out happened meanwhile.
        if (client.origin != session.origin) {
            invalidateSession(revision)
            return@withContext null
        }
        val info = try {
            // Calls the gateway directly rather than through requestUsing, so rejection is handled
            // just below and the revision is checked only at commit.
            client.gateway.request("user/info", "GET", JSONObject(), session.authorization).asObject()
        } catch (error: ServiceException) {
            if (error.problem == ServiceProblem.SIGN_IN_REQUIRED) {
                invalidateSession(revision)
                return@withContext null
            }
            throw error
        }
        currentCoroutineContext().ensureActive()
        // The server must report the same address, ignoring case, or the stored session is treated
        // as invalid data.
        if (!session.email.equals(info.requireString("email"), ignoreCase = true)) {
            throw ServiceException(ServiceProblem.INVALID_DATA)
        }
        synchronized(stateLock) {
            // The revision is not bumped here, because the restored session is the same one on
            // disk.
            requireCurrent(client, revision)
            activeSession = session
        }
        session
    }

    /**
     * Kotlin synchronized blocks are reentrant, so invalidateSession can call this while already
     * holding stateLock.
     */
    fun signOut() = synchronized(stateLock) {
        records.remove(SESSION)
        activeSession = null
        sessionRevision++
        settings.selectedNodeId = null
    }

    internal suspend fun readRememberedLogin(): RememberedLogin? = withContext(Dispatchers.IO) {
        synchronized(stateLock) {
            ensureActive()
            // Returns null before any config is loaded, when nothing is remembered, or when the
            // record belongs to another origin; a record with a missing or invalid field throws
            // STORAGE.
            val origin = loaded?.origin ?: return@withContext null
            val stored = loadObject(REMEMBERED_LOGIN) ?: return@withContext null
            if ((stored.string("origin") ?: throw ServiceException(ServiceProblem.STORAGE)) != origin) {
                return@withContext null
            }
            RememberedLogin(
                email = stored.string("email")?.takeIf { validEmail(it) } ?: throw ServiceException(ServiceProblem.STORAGE),
                password = stored.string("password")?.takeIf { validPassword(it) } ?: throw ServiceException(ServiceProblem.STORAGE),
            )
        }
    }

    internal suspend fun saveRememberedLogin(session: AccountSession, password: String) =
        withContext(Dispatchers.IO) {
            synchronized(stateLock) {
                ensureActive()
                // Data class equality: the session must equal the active one field by field and
                // belong to the loaded origin.
                if (activeSession != session) throw ServiceException(ServiceProblem.SIGN_IN_REQUIRED)
                if (loaded?.origin != session.origin) throw ServiceException(ServiceProblem.SIGN_IN_REQUIRED)
                if (!validPassword(password)) throw ServiceException(ServiceProblem.INVALID_LOGIN)
                storeObject(
                    REMEMBERED_LOGIN,
                    JSONObject()
                        .put("origin", session.origin)
                        .put("email", session.email)
                        .put("password", password),
                )
            }
        }

    internal suspend fun forgetRememberedLogin(email: String? = null) = withContext(Dispatchers.IO) {
        synchronized(stateLock) {
            ensureActive()
            if (!records.contains(REMEMBERED_LOGIN)) return@withContext
            if (email != null) {
                val origin = loaded?.origin ?: return@withContext
                val stored = loadObject(REMEMBERED_LOGIN) ?: return@withContext
                if ((stored.string("origin") ?: throw ServiceException(ServiceProblem.STORAGE)) != origin) return@withContext
                val storedEmail = stored.string("email")?.takeIf { validEmail(it) }
                    ?: throw ServiceException(ServiceProblem.STORAGE)
                if (!storedEmail.equals(email.trim(), ignoreCase = true)) return@withContext
            }
            records.remove(REMEMBERED_LOGIN)
        }
    }

    suspend fun fetchProfile(session: AccountSession): SubscriptionProfile = withContext(Dispatchers.IO) {
        val revision = sessionRevision
        val client = bootstrap(false)
        val authorization = authorization(client, session)
        // Step one: the subscription object must carry a token that EncryptedGateway.isCredential
        // accepts with limit 512, otherwise INACTIVE_SUBSCRIPTION.
        val subscribe = requestUsing(
            client,
            revision,
            authorization,
            "user/getSubscribe",
            "GET",
            JSONObject(),
            131_072,
        ).asObject()
        val token = subscribe.string("token")?.takeIf { EncryptedGateway.isCredential(it, 512) }
            ?: throw ServiceException(ServiceProblem.INACTIVE_SUBSCRIPTION)
        // Step two sends the token as a parameter without authorization; the reply may be the
        // profile text itself or an object holding it under config.
        val config = when (val value = requestUsing(
            client,
            revision,
            null,
            "client/app/getConfig",
            "GET",
            JSONObject().put("token", token),
            EncryptedGateway.MAX_OUTER_BYTES,
        )) {
            is String -> value
            is JSONObject -> value.requireString("config")
            else -> throw ServiceException(ServiceProblem.INVALID_DATA)
        }
        if (config.isBlank()) throw ServiceException(ServiceProblem.INACTIVE_SUBSCRIPTION)
        if (config.firstOrNull { !it.isWhitespace() && it != '\uFEFF' } == '<' || config.contains('\u0000') || !isBoundedProfile(config)) {
            throw ServiceException(ServiceProblem.INVALID_DATA)
        }
        // Final check, so a profile fetched across a sign-out is not returned.
        requireCurrent(client, revision)
        SubscriptionProfile(
            yaml = config,
            showsShadowsocks = client.configuration.showsShadowsocks,
            showsAutoSelect = client.configuration.showsAutoSelect,
            showsFallback = client.configuration.showsFallback,
            hiddenNodeIds = client.configuration.hiddenNodeIds,
            serverReplacements = client.configuration.serverReplacements,
        )
    }

    internal suspend fun fetchAccount(session: AccountSession): SubscriptionStatus =
        request("user/getSubscribe", session = session).asObject().decodeSubscriptionStatus()

    internal suspend fun fetchAnnouncements(session: AccountSession, page: Int = 1): AnnouncementPage {
        // Pages start at 1; 0 or a negative page is treated as page 1, and both numbers are sent
        // as strings.
        val current = page.coerceAtLeast(1)
        val pageSize = 5
        val response = request(
            "user/notice/fetch",
            session = session,
            parameters = JSONObject()
                .put("current", current.toString())
                .put("pageSize", pageSize.toString()),
        )
        // The server may return a bare array or an object with a data array; anything else is
        // INVALID_DATA.
        val rows = when (response) {
            is JSONArray -> response
            is JSONObject -> response.optJSONArray("data") ?: throw ServiceException(ServiceProblem.INVALID_DATA)
            else -> throw ServiceException(ServiceProblem.INVALID_DATA)
        }
        val announcements = rows.objects().map { row ->
            Announcement(
                id = row.nonnegative("id"),
                title = row.requireString("title"),
                content = row.string("content") ?: "",
                publishedAt = row.integer("created_at") ?: row.string("created_at")?.let {
                    runCatching { Instant.parse(it).epochSecond }.getOrNull()
                },
            )
        }
        val total = (response as? JSONObject)?.integer("total")
        // With a total, more pages exist when total > current * 5: total 12 on page 2 gives 12 >
        // 10, so true; on page 3, 12 > 15 is false. Without a total, a full page of 5 is taken to
        // mean more may follow.
        val hasNextPage = if (total != null) total > current.toLong() * pageSize else {
            announcements.size == pageSize
        }
        return AnnouncementPage(
            announcements = announcements,
            hasMore = announcements.isNotEmpty() && hasNextPage,
        )
    }

    /**
     * Each row must be an object with non-negative record_at, u and d, otherwise the whole list
     * fails with INVALID_DATA.
     */
    internal suspend fun fetchTrafficRecords(session: AccountSession): List<TrafficRecord> {
        val response = request("user/stat/getTrafficLog", session = session)
        val rows = when (response) {
            is JSONArray -> response
            is JSONObject -> response.optJSONArray("data") ?: throw ServiceException(ServiceProblem.INVALID_DATA)
            else -> throw ServiceException(ServiceProblem.INVALID_DATA)
        }
        return rows.objects().map {
            TrafficRecord(
                recordedAt = it.nonnegative("record_at"),
                uploadedBytes = it.nonnegative("u"),
                downloadedBytes = it.nonnegative("d"),
            )
        }
    }

    internal suspend fun request(
        path: String,
        method: String = "GET",
        session: AccountSession? = null,
        parameters: JSONObject = JSONObject(),
    ): Any? = withContext(Dispatchers.IO) {
        val revision = sessionRevision
        val client = bootstrap(false)
        // Authorization is attached only when a session is given, and only after checking it is
        // the active session for this origin.
        val authorization = session?.let { authorization(client, it) }
        requestUsing(client, revision, authorization, path, method, parameters)
    }

    internal suspend fun fetchAndroidUpdate(session: AccountSession): ClientUpdate? = withContext(Dispatchers.IO) {
        val revision = sessionRevision
        val client = bootstrap(false)
        // This throws SIGN_IN_REQUIRED when the session is not active; the config lookup goes
        // through AndroidUpdateRequest, and again without authorization if that is refused.
        val authorization = authorization(client, session)
        resolveAndroidUpdate(
            client.configuration.androidUpdate,
            authorization,
            { AndroidUpdateRequest(this@AccountRepository, client, revision).execute(it) },
        ).also { requireCurrent(client, revision) }
    }

    /**
     * Creates a website handoff for [session], or returns null when the configured website no
     * longer matches [expectedWebsite].
     */
    internal suspend fun createWebsiteHandoff(
        session: AccountSession,
        expectedWebsite: String,
    ): String? = withContext(Dispatchers.IO) {
        val revision = sessionRevision
        val client = bootstrap(false)
        val website = client.configuration.website
        // Compares the ASCII form of the URL the caller saw with the one in the current config.
        if (website.toASCIIString() != expectedWebsite) return@withContext null
        val authorization = authorization(client, session)
        val proofValue = try {
            requestUsing(
                client,
                revision,
                authorization,
                "passport/auth/getQuickLoginUrl",
                "POST",
                JSONObject(),
                16_384,
                invalidateOnUnauthorized = false,
            )
        } catch (error: ServiceException) {
            if (error.problem == ServiceProblem.SIGN_IN_REQUIRED) {
                // Checks the session through an endpoint that signs out when it is rejected.
                requestUsing(client, revision, authorization, "user/info", "GET", JSONObject())
                return@withContext null
            }
            throw error
        }
        val proof = websiteHandoffProof(proofValue, authorization) ?: return@withContext null
        // Checked again because a concurrent bootstrap may have replaced the configuration while
        // the proof was fetched.
        if (websiteUrl != expectedWebsite) return@withContext null

        val handoff = exchangeWebsiteHandoff(
            website,
            proof,
            authorization,
            userAgent(),
            CreateWebsiteHandoffDestination(serviceConnections),
        )
        currentCoroutineContext().ensureActive()
        requireCurrent(client, revision)
        // After the exchange the revision, origin and website are checked once more, so a handoff
        // is returned only for the website the caller expected.
        handoff.takeIf { websiteUrl == expectedWebsite }
    }

    internal suspend fun requestUsing(
        client: LoadedConfig,
        revision: Long,
        authorization: String?,
        path: String,
        method: String,
        parameters: JSONObject,
        decodedByteLimit: Int? = null,
        invalidateOnUnauthorized: Boolean = true,
    ): Any? {
        // Fails before sending when the caller's captured revision or config origin is already
        // stale.
        requireCurrent(client, revision)
        return try {
            if (decodedByteLimit == null) {
                client.gateway.request(path, method, parameters, authorization)
            } else {
                client.gateway.request(path, method, parameters, authorization, decodedByteLimit)
            }
        } catch (error: ServiceException) {
            // A cancelled call rethrows CancellationException here instead of signing the user
            // out.
            currentCoroutineContext().ensureActive()
            // Only authenticated calls sign out on SIGN_IN_REQUIRED, and only when the revision is
            // still the one captured, via invalidateSession.
            if (invalidateOnUnauthorized && authorization != null && error.problem == ServiceProblem.SIGN_IN_REQUIRED) {
                invalidateSession(revision)
            }
            throw error
        }.also {
            currentCoroutineContext().ensureActive()
            // A successful response is still discarded if the session or origin changed while it
            // was in flight.
            requireCurrent(client, revision)
        }
    }

    private fun authorization(client: LoadedConfig, session: AccountSession): String {
        // The session must be exactly the active one and belong to the loaded origin; otherwise
        // SIGN_IN_REQUIRED is thrown with no request sent.
        if (client.origin != session.origin || activeSession != session) {
            throw ServiceException(ServiceProblem.SIGN_IN_REQUIRED)
        }
        return session.authorization
    }

    private fun requireCurrent(client: LoadedConfig, revision: Long) {
        // Origins are compared as strings, so a refreshed config with the same first origin still
        // counts as current.
        if (sessionRevision != revision || loaded?.origin != client.origin) {
            throw ServiceException(ServiceProblem.SIGN_IN_REQUIRED)
        }
    }

    private fun invalidateSession(revision: Long) {
        synchronized(stateLock) {
            // Compare-then-sign-out keeps a stale call from ending a newer session: a call that
            // captured revision 4 and gets rejected after a new sign-in moved it to 5 does
            // nothing.
            if (sessionRevision == revision) signOut()
        }
    }

    internal suspend fun bootstrap(force: Boolean = false): LoadedConfig = withContext(Dispatchers.IO) {
        bootstrapLock.withLock {
            if (!legacyProvisioningRemoved) {
                if (records.contains(LEGACY_PROVISIONING)) records.remove(LEGACY_PROVISIONING)
                legacyProvisioningRemoved = true
            }
            val now = System.currentTimeMillis()
            // Without force, a config fetched under 24 hours ago is returned without network
            // access.
            if (!force) loaded?.takeIf { isFresh(it.fetchedAt, now) }?.let { return@withContext it }

            // The packaged keys are loaded per bootstrap, and the master key bytes are zeroed in
            // the finally block below.
            val local = PackagedBrandKeys.load(app)
            try {
                // Endpoints are tried in order, and the first one whose response decodes wins.
                for (endpoint in brand.endpoints) {
                    currentCoroutineContext().ensureActive()
                    try {
                        val connection = newHttpsConnection(
                            endpoint,
                            userAgent(),
                            BootstrapBytesConnection(serviceConnections),
                        )
                        val bytes = try {
                            val deadline = System.nanoTime() + BOOTSTRAP_TIME_NANOS
                            // contentLengthLong is -1 when the length is unknown, which passes
                            // this test, so readLimited still enforces the 131,072-byte cap and
                            // the 12-second deadline.
                            if (connection.responseCode == 200 && connection.contentLengthLong <= RemoteConfiguration.MAX_ENVELOPE_BYTES) {
                                connection.inputStream.use { it.readLimited(RemoteConfiguration.MAX_ENVELOPE_BYTES, deadline) }
                            } else {
                                null
                            }
                        } finally {
                            connection.disconnect()
                        } ?: continue
                        val configuration = decodeConfig(bytes, local) ?: continue
                        val fetchedAt = System.currentTimeMillis()
                        val client = loadedConfig(configuration, local, fetchedAt, ServiceAvailability.CURRENT)
                        currentCoroutineContext().ensureActive()
                        synchronized(stateLock) {
                            // The snapshot is stored before publishing, so a later bootstrap that
                            // gets no response can recover this configuration.
                            setSnapshot(bytes, fetchedAt)
                            loaded = client
                        }
                        return@withContext client
                    } catch (_: IOException) {
                        continue
                    }
                }

                // No endpoint delivered a usable configuration: fall back to a fresh cached one.
                val currentTime = System.currentTimeMillis()
                // Fallback order: a fresh in-memory config, then a fresh stored snapshot, both
                // marked CACHED; otherwise CONFIG_UNAVAILABLE.
                val client = loaded?.takeIf { isFresh(it.fetchedAt, currentTime) }
                    ?.copy(availability = ServiceAvailability.CACHED)
                    ?: lastSnapshot(currentTime, local)
                        ?.let { (configuration, fetchedAt) ->
                            loadedConfig(configuration, local, fetchedAt, ServiceAvailability.CACHED)
                        }
                    ?: throw ServiceException(ServiceProblem.CONFIG_UNAVAILABLE)
                currentCoroutineContext().ensureActive()
                synchronized(stateLock) { loaded = client }
                client
            } finally {
                local.masterKey.fill(0)
            }
        }
    }

    /**
     * Cancellation is rethrown; any other decode failure yields null, so the caller tries the next
     * source.
     */
    private fun decodeConfig(data: ByteArray, local: BrandServiceKeys): RemoteConfiguration? {
        return try {
            RemoteConfiguration.decode(data, local.masterKey)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }

    private fun loadedConfig(
        configuration: RemoteConfiguration,
        local: BrandServiceKeys,
        fetchedAt: Long,
        availability: ServiceAvailability,
    ): LoadedConfig {
        // A site key from the remote config takes precedence over the packaged fallback.
        val authenticityKey = configuration.siteKey ?: local.fallbackSiteKey
        val gateway = EncryptedGateway(
            origins = configuration.origins,
            siteKey = authenticityKey,
            userAgent = userAgent(),
            connect = { url, agent -> newHttpsConnection(url, agent, LoadedConfigGateway(serviceConnections)) },
        )
        // The site key is removed from the stored configuration, so only the gateway keeps it.
        return LoadedConfig(configuration.copy(siteKey = null), gateway, fetchedAt, availability)
    }

    private fun userAgent(): String {
        // Brand values that fail PRODUCT are replaced, e.g. "Out Sky" contains a space, which
        // gives "skyline/1 (Android 34)" on API 34.
        val name = brand.displayName.takeIf { it.matches(PRODUCT) } ?: "skyline"
        val version = brand.version.takeIf { it.matches(PRODUCT) } ?: "1"
        return "$name/$version (Android ${Build.VERSION.SDK_INT})"
    }

    private fun setSnapshot(data: ByteArray, time: Long) {
        try {
            val snapshot = JSONObject()
                .put("time", time)
                .put("envelope", GatewayCrypto.encode(data))
            storeObject(SNAPSHOT, snapshot)
        } catch (_: ServiceException) {
            // Persisting the snapshot is best effort.
        }
    }

    private fun lastSnapshot(now: Long, local: BrandServiceKeys): Pair<RemoteConfiguration, Long>? {
        val snapshot = try {
            loadObject(SNAPSHOT)
        } catch (_: ServiceException) {
            null
        } ?: return null
        // A missing, stale or undecodable snapshot yields null rather than an error, and so does a
        // storage error while reading it.
        val time = snapshot.integer("time") ?: return null
        if (!isFresh(time, now)) return null
        val envelope = snapshot.string("envelope") ?: return null
        val data = runCatching { GatewayCrypto.decode(envelope) }.getOrNull() ?: return null
        val configuration = decodeConfig(data, local) ?: return null
        return configuration to time
    }

    private fun storeObject(name: String, value: JSONObject) {
        val bytes = value.toString().encodeToByteArray()
        try {
            records.write(name, bytes)
        } finally {
            // The UTF-8 copy is zeroed after writing, even when the write throws.
            bytes.fill(0)
        }
    }

    private fun loadObject(name: String): JSONObject? {
        val bytes = records.read(name) ?: return null
        return try {
            // Invalid UTF-8 or JSON becomes STORAGE; null means only that no record exists.
            JSONObject(bytes.decodeToString(throwOnInvalidSequence = true))
        } catch (_: Exception) {
            throw ServiceException(ServiceProblem.STORAGE)
        } finally {
            bytes.fill(0)
        }
    }

    internal data class LoadedConfig(
        val configuration: RemoteConfiguration,
        val gateway: EncryptedGateway,
        val fetchedAt: Long,
        val availability: ServiceAvailability,
    ) {
        /**
         * Defined as the first origin; an empty origins list would throw here.
         */
        val origin: String get() = configuration.origins.first().toASCIIString()
    }

    internal companion object {
        const val SNAPSHOT = "configuration"
        const val SESSION = "account"
        const val REMEMBERED_LOGIN = "remembered_login"
        const val LEGACY_PROVISIONING = "provisioning"
        /**
         * 12 seconds, used as the deadline for reading a bootstrap response body.
         */
        const val BOOTSTRAP_TIME_NANOS = 12_000_000_000L
        /**
         * One to 80 ASCII letters, digits, dots, underscores or hyphens.
         */
        val PRODUCT = Regex("""[A-Za-z0-9._-]{1,80}""")

        fun Any?.asObject(): JSONObject =
            this as? JSONObject ?: throw ServiceException(ServiceProblem.INVALID_DATA)

        fun JSONObject.requireString(name: String): String = string(name) ?: throw ServiceException(ServiceProblem.INVALID_DATA)

        fun JSONObject.nonnegative(name: String): Long = (integer(name) ?: throw ServiceException(ServiceProblem.INVALID_DATA))
            .takeIf { it >= 0 } ?: throw ServiceException(ServiceProblem.INVALID_DATA)

        fun JSONArray.objects(): List<JSONObject> = (0 until length()).map {
            optJSONObject(it) ?: throw ServiceException(ServiceProblem.INVALID_DATA)
        }

        /**
         * Timestamps of 0 or later than now are not fresh; otherwise the age must be under
         * 86,400,000 ms, so a config 23 hours old is fresh and one 24 hours old is not.
         */
        fun isFresh(timestamp: Long, now: Long): Boolean = timestamp in 1..now && now - timestamp < RemoteConfiguration.CACHE_MILLIS

        fun validEmail(email: String): Boolean {
            val bytes = email.encodeToByteArray().size
            // UTF-8 length 3 to 254 bytes, no whitespace or control characters, and exactly one
            // '@' with text on both sides: "a@b" passes, "@b" and "a@b@c" fail.
            return bytes in 3..254 && email.none { it.isWhitespace() || it.isISOControl() } && email.split('@').let { it.size == 2 && it.all(String::isNotEmpty) }
        }

        fun validPassword(password: String): Boolean =
            password.length in 1..4_096 && password.encodeToByteArray().let { bytes ->
                try {
                    bytes.size <= 4_096
                } finally {
                    bytes.fill(0)
                }
            }

        fun verificationValue(value: String, maxLength: Int): String {
            val reference = value.trim()
            // The length limit applies after trimming, so surrounding spaces are allowed but inner
            // whitespace is not.
            if (reference.length > maxLength || reference.any { it.isWhitespace() || it.isISOControl() }) {
                throw ServiceException(ServiceProblem.REJECTED)
            }
            return reference
        }

        fun requireAuthAccepted(value: Any?) {
            when (value) {
                is Boolean -> if (!value) throw ServiceException(ServiceProblem.REJECTED)
                else -> throw ServiceException(ServiceProblem.INVALID_DATA)
            }
        }

        fun isBoundedProfile(yaml: String): Boolean =
            yaml.length <= 2 * 1024 * 1_024 && yaml.encodeToByteArray().let { bytes ->
                try {
                    bytes.size <= 2 * 1024 * 1_024
                } finally {
                    bytes.fill(0)
                }
            }
    }
}

fun JSONObject.decodeSubscriptionStatus(): SubscriptionStatus {
    val plan = optJSONObject("plan")
    val name = plan?.string("name")?.trim()?.takeIf(String::isNotEmpty)
    val planId = integer("plan_id")?.takeIf { it >= 0L }
    val embeddedId = plan?.integer("id")?.takeIf { it > 0L }
    // A positive top-level plan_id wins; zero falls back to the embedded id, so plan_id 0 with
    // plan.id 7 gives 7.
    val effectiveId = planId?.takeIf { it > 0L } ?: embeddedId
    val planState = when {
        // A null or zero plan_id means no plan only when plan is also null. Conflicting ids, or no
        // id and no name, yield UNKNOWN.
        has("plan_id") && (isNull("plan_id") || planId == 0L) ->
            if (isNull("plan")) SubscriptionPlanPresence.ABSENT
            else SubscriptionPlanPresence.UNKNOWN
        has("plan_id") && planId == null ||
            planId != null && embeddedId != null && planId != embeddedId ||
            effectiveId == null && name == null -> SubscriptionPlanPresence.UNKNOWN
        else -> SubscriptionPlanPresence.PRESENT
    }
    // Timestamps at or beyond the year 10000 are treated as invalid.
    val expiry = integer("expired_at")?.takeIf { it in 1L..253_402_300_799L }
    val uploaded = integer("u")?.takeIf { it >= 0L }
    val downloaded = integer("d")?.takeIf { it >= 0L }
    val total = integer("transfer_enable")?.takeIf { it >= 0L }
    // Expiry counts as known if it is valid or was sent as an explicit null.
    val expiryKnown = expiry != null || has("expired_at") && isNull("expired_at")
    return SubscriptionStatus(
        name,
        expiry,
        uploaded,
        downloaded,
        total,
        effectiveId,
        planState,
        expiryKnown,
    )
}

private fun JSONObject.requirement(key: String): Boolean {
    if (isNull(key)) return false
    flag(key)?.let { return it }
    // A missing or null key is false. If flag gives no boolean, only integers 0 and 1 are
    // accepted, and anything else throws INVALID_DATA.
    return when (integer(key)) {
        0L -> false
        1L -> true
        else -> throw ServiceException(ServiceProblem.INVALID_DATA)
    }
}

fun JSONObject.decodeRegistrationRequirements(): RegistrationRequirements {
    return RegistrationRequirements(
        requirement("is_email_verify"),
        requirement("is_invite_force"),
        requirement("is_recaptcha"),
    )
}
