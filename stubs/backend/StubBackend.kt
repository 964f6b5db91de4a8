// Stand-in for the service's backend: the HTTPS API of shared/API.md on 127.0.0.1, state kept in memory.
package backend

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Every answer is ApiData JSON; the caller is the account whose token comes in the [TOKEN_HEADER] header.
 * `POST /stub/approve {code, email}` plays the phone that approves a TV sign-in code.
 */
object StubBackend {
    const val TOKEN_HEADER = "X-Token"
    private const val LOOPBACK = "127.0.0.1"
    private val PASSWORD = "changeit".toCharArray()
    private const val DAY = 24 * 60 * 60 * 1000L
    private const val CODE_LIFETIME = 10 * 60 * 1000L
    private const val SESSION_LENGTH = DAY
    private const val TRIAL_DAYS = 3
    private const val DANGBEI_APP_KEY = "malus-tv-stub"
    private const val GEOIP_FILE = "Country-CN.mmdb"

    private const val NOT_SIGNED_IN = 10001
    private const val BAD_REQUEST = 10002
    private const val CODE_EXPIRED = 11009
    private const val TRIAL_USED = 12001
    private const val NO_PLAN = 12002
    private const val ROUTE_REFUSED = 12003
    private const val UNKNOWN_PLAN = 13001
    private const val UNKNOWN_ORDER = 13002
    private const val UNKNOWN_LOG = 14001

    private val PLAN_RANK = listOf("FREE", "TURBO", "GAME")

    private class Refusal(val reason: Int, message: String) : Exception(message)
    private class Account(val email: String) {
        val id = newId()
        val token = newId()
        var planId = "FREE"
        var planMode = "NONE"
        var planExpiredAt = 0L
        var trialPlanId = "FREE"
        var trialExpiredAt = 0L
        var updatedAt = now()
        var routeName = ""
    }
    private class SignInCode(val expiresAt: Long, var email: String? = null)
    private class Session(val account: Account, val expiresAt: Long)
    private class Mode(val id: String, val name: String, val needsAppFilter: Boolean)
    private class App(val id: String, val name: String, val packageName: String)
    private class Route(val name: String, val title: String, val planId: String)
    /** [prices]: currency to (price, original price). */
    private class Plan(val id: String, val title: String, val planId: String, val planMode: String, val days: Int, val prices: Map<String, Pair<Int, Int>>)
    private class Order(val number: String, val confirmInfo: String, val account: Account, val plan: Plan, var confirmed: Boolean = false)

    private val MODES = listOf(Mode("smart", "Smart", false), Mode("global", "Global", false), Mode("apps", "Selected apps", true))
    private val APPS = listOf(
        App("youtube", "YouTube", "com.google.android.youtube.tv"),
        App("netflix", "Netflix", "com.netflix.ninja"),
        App("disney", "Disney+", "com.disney.disneyplus"),
        App("prime", "Prime Video", "com.amazon.amazonvideo.livingroom"),
    )
    private val ROUTES = listOf(
        Route("hk", "Hong Kong", "TURBO"),
        Route("jp", "Japan", "TURBO"),
        Route("us", "United States", "TURBO"),
        Route("sg-game", "Singapore (GAME)", "GAME"),
    )
    private val PLANS = listOf(
        Plan("turbo_month", "TURBO 1 month", "TURBO", "ONETIME", 30, mapOf("CNY" to (25 to 30), "USD" to (4 to 5))),
        Plan("turbo_year", "TURBO 12 months", "TURBO", "SUBSCRIPTION", 365, mapOf("CNY" to (198 to 360), "USD" to (30 to 60))),
        Plan("game_month", "GAME 1 month", "GAME", "ONETIME", 30, mapOf("CNY" to (45 to 60), "USD" to (7 to 9))),
        Plan("game_year", "GAME 12 months", "GAME", "SUBSCRIPTION", 365, mapOf("CNY" to (398 to 720), "USD" to (60 to 108))),
    )

    private val lock = Any()
    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null
    private var routeServer: RouteServer? = null
    private var updateVersion = ""
    private val accounts = mutableMapOf<String, Account>()
    private val codes = mutableMapOf<String, SignInCode>()
    private val sessions = mutableMapOf<String, Session>()
    private val orders = mutableMapOf<String, Order>()
    private val supportFiles = mutableMapOf<String, Map<String, ByteArray>>()
    private val files = mutableMapOf<String, ByteArray>()

    val port: Int get() = checkNotNull(server) { "StubBackend is not started" }.address.port
    val address: String get() = "$LOOPBACK:$port"

    /** Starts afresh (empty state) on [port], 0 for an ephemeral one; `api/checkUpdate` offers [updateVersion]. */
    @Synchronized
    fun start(updateVersion: String = "1.0.0", port: Int = 0): StubBackend {
        stop()
        synchronized(lock) {
            this.updateVersion = updateVersion
            files["update.apk"] = "Malus $updateVersion update (stand-in)\n".toByteArray()
            files[GEOIP_FILE] = "GeoIP database (stand-in)\n".toByteArray()
        }
        val keyStore = KeyStore.getInstance("PKCS12", "SUN")
        FileInputStream(checkNotNull(System.getProperty("stub.keystore")) { "-Dstub.keystore is not set" }).use {
            keyStore.load(it, PASSWORD)
        }
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keyStore, PASSWORD) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, null, null) }
        val threads = Executors.newCachedThreadPool { Thread(it, "stub-backend").apply { isDaemon = true } }
        pool = threads
        routeServer = RouteServer(::routeAnswer)
        server = HttpsServer.create(InetSocketAddress(LOOPBACK, port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                try {
                    respond(exchange)
                } finally {
                    exchange.close()
                }
            }
            executor = threads
            start()
        }
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        pool?.shutdownNow()
        pool = null
        routeServer?.close()
        routeServer = null
        synchronized(lock) {
            accounts.clear()
            codes.clear()
            sessions.clear()
            orders.clear()
            supportFiles.clear()
            files.clear()
        }
    }

    /** Approves the pending sign-in [code] for [email] (a new account if the address is new). */
    fun approve(code: String, email: String) {
        synchronized(lock) { approveCode(code, email) }
    }

    /** Codes the TV registered through `api/qrcode` that are neither approved nor expired. */
    fun pendingCodes(): List<String> = synchronized(lock) {
        codes.filterValues { it.email == null && it.expiresAt >= now() }.keys.toList()
    }

    /** The account of [email] as the app's User JSON, null if there is none. */
    fun user(email: String): JsonObject? = synchronized(lock) { accounts[email]?.let(::userJson) }

    /** Gives [email] (a new account if the address is new) [days] more of [planId] ("TURBO" or "GAME"); 0 days: no plan. */
    fun grantPlan(email: String, days: Int, planId: String = "TURBO") {
        synchronized(lock) { accounts.getOrPut(email) { Account(email) }.let { if (days > 0) extendPlan(it, planId, days, "ONETIME") } }
    }

    /** The files `api/postSupportFile` stored under [id], by file name. */
    fun supportFiles(id: String): Map<String, ByteArray>? = synchronized(lock) { supportFiles[id] }

    private fun respond(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        if (exchange.requestMethod == "GET" && path.startsWith("files/")) {
            val bytes = synchronized(lock) { files[path.removePrefix("files/")] }
            if (bytes == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
            return
        }
        val body = exchange.requestBody.readBytes()
        val answer = try {
            val data = synchronized(lock) { handle(path, exchange, body) }
            buildJsonObject {
                put("code", 0)
                put("data", data)
            }
        } catch (refusal: Refusal) {
            buildJsonObject {
                put("code", refusal.reason)
                putJsonObject("error") {
                    put("reason", refusal.reason)
                    put("message", refusal.message)
                }
            }
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun handle(path: String, exchange: HttpExchange, body: ByteArray): JsonElement {
        val token = exchange.requestHeaders.getFirst(TOKEN_HEADER)
        val caller = accounts.values.find { it.token == token }
        return when (path) {
            "api/qrcode" -> qrCode(fields(body))
            "api/checkLoginByCode" -> checkLogin(text(fields(body), "tvcode"))
            "stub/approve" -> fields(body).let { userJson(approveCode(text(it, "code"), text(it, "email"))) }
            "api/getPromotion" -> startTrial(signedIn(caller), text(fields(body), "planId"))
            "api/getConfig" -> remoteConfig(caller)
            "api/getProxyConfig5" -> tunnelConfig(signedIn(caller), fields(body))
            "api/getAdList" -> adInfo(issueSession(signedIn(caller)))
            "api/getPaymentPlan" -> signedIn(caller).let { paymentPlans() }
            "api/startPayment" -> startPayment(signedIn(caller), fields(body))
            "api/confirmPayment" -> confirmPayment(fields(body))
            "api/checkUpdate" -> updateInfo()
            "api/postSupportFile" -> storeSupportFiles(exchange.requestHeaders.getFirst("Content-Type"), body)
            else -> throw Refusal(BAD_REQUEST, "unknown path /$path")
        }
    }

    private fun qrCode(request: JsonObject): JsonElement {
        val code = (request["code"] as? JsonPrimitive)?.contentOrNull
        val link = if (code != null) {
            codes[code] = SignInCode(now() + CODE_LIFETIME)
            "https://$address/login?code=${encode(code)}"
        } else {
            val log = text(request, "log")
            if (log.isNotEmpty() && log !in supportFiles) throw Refusal(UNKNOWN_LOG, "unknown log $log")
            val mode = (request["mode"] as? JsonPrimitive)?.contentOrNull.orEmpty()
            "https://$address/feedback?log=${encode(log)}&mode=${encode(mode)}"
        }
        return JsonPrimitive(qrDataUri(link))
    }

    private fun qrDataUri(text: String): String {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png)
    }

    private fun liveCode(code: String): SignInCode =
        codes[code]?.takeIf { it.expiresAt >= now() } ?: throw Refusal(CODE_EXPIRED, "unknown or expired code $code")

    private fun checkLogin(code: String): JsonElement {
        val email = liveCode(code).email ?: return JsonNull
        codes.remove(code)
        return userJson(accounts.getValue(email))
    }

    private fun approveCode(code: String, email: String): Account {
        liveCode(code).email = email
        return accounts.getOrPut(email) { Account(email) }
    }

    private fun startTrial(account: Account, planId: String): JsonElement {
        if (planId != "TURBO") throw Refusal(BAD_REQUEST, "no trial of $planId")
        if (!trialAvailable(account)) throw Refusal(TRIAL_USED, "the trial was already used")
        account.trialPlanId = planId
        account.trialExpiredAt = now() + TRIAL_DAYS * DAY
        account.updatedAt = now()
        return JsonObject(emptyMap())
    }

    private fun remoteConfig(caller: Account?): JsonElement = buildJsonObject {
        putJsonArray("modes") {
            MODES.forEach {
                addJsonObject {
                    put("id", it.id)
                    put("name", it.name)
                    put("icon", "")
                    put("needsAppFilter", it.needsAppFilter)
                }
            }
        }
        if (caller != null) put("campaign", campaign(caller))
        put("user", caller?.let(::userJson) ?: JsonNull)
        putJsonArray("appRules") {
            APPS.forEach {
                addJsonObject {
                    put("id", it.id)
                    put("name", it.name)
                    put("icon", "")
                    put("package", it.packageName)
                }
            }
        }
        putJsonObject("geoip") {
            put("version", 1)
            put("url", "https://$address/files/$GEOIP_FILE")
            put("hash", sha256(files.getValue(GEOIP_FILE)))
        }
    }

    private fun campaign(account: Account): JsonObject = buildJsonObject {
        val plan = currentPlan(account)
        putJsonArray("tips") {
            add(if (plan == "FREE") "No active plan" else "$plan until ${Instant.ofEpochMilli(entitlementEnd(account))}")
        }
        if (plan == "FREE") {
            putJsonObject("btn") {
                if (trialAvailable(account)) {
                    put("type", "trial")
                    put("txt", "Try TURBO free for $TRIAL_DAYS days")
                } else {
                    put("type", "url")
                    put("txt", "Upgrade")
                }
            }
        }
    }

    private fun tunnelConfig(account: Account, request: JsonObject): JsonElement {
        val plan = currentPlan(account)
        if (plan == "FREE") throw Refusal(NO_PLAN, "no active plan")
        val serverName = (request["serverName"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val route = if (serverName.isEmpty()) {
            ROUTES.first { allows(plan, it) }
        } else {
            ROUTES.find { it.name == serverName } ?: throw Refusal(ROUTE_REFUSED, "unknown route $serverName")
        }
        if (!allows(plan, route)) throw Refusal(ROUTE_REFUSED, "route ${route.name} needs ${route.planId}")
        val modeId = (request["mode"] as? JsonPrimitive)?.contentOrNull.orEmpty().ifEmpty { MODES.first().id }
        val mode = MODES.find { it.id == modeId } ?: throw Refusal(BAD_REQUEST, "unknown mode $modeId")
        val appIds = (request["appIds"] as? List<*>)?.map { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
        val packages = if (mode.needsAppFilter) APPS.filter { it.id in appIds }.map { it.packageName } else emptyList()
        account.routeName = route.name
        val token = issueSession(account)
        return buildJsonObject {
            put("timestamp", minOf(entitlementEnd(account), now() + SESSION_LENGTH))
            put("adInfo", adInfo(token))
            putJsonObject("proxyConfig") {
                putJsonArray("servers") {
                    // No proxy runs here: the route's server points at the stand-in's route server.
                    addJsonObject {
                        put("name", route.name)
                        put("protocol", "socks5")
                        put("host", LOOPBACK)
                        put("port", checkNotNull(routeServer).port)
                        put("udpRelay", plan == "GAME")
                        putJsonObject("auth") {
                            put("user", account.id)
                            put("password", token)
                            put("mode", mode.id)
                            put("apps", packages.joinToString(","))
                        }
                    }
                }
            }
        }
    }

    private fun issueSession(account: Account): String =
        newId().also { sessions[it] = Session(account, now() + SESSION_LENGTH) }

    private fun adInfo(token: String): JsonElement = buildJsonObject {
        put("host", LOOPBACK)
        put("port", checkNotNull(routeServer).port)
        put("token", token)
    }

    /** The route server's answer to [token]: RouteConfig JSON, null for a token not issued or expired. */
    private fun routeAnswer(token: String): String? = synchronized(lock) {
        sessions[token]?.takeIf { it.expiresAt >= now() }?.account?.let(::routeConfig)
    }

    private fun routeConfig(account: Account): String {
        val plan = currentPlan(account)
        val current = ROUTES.find { it.name == account.routeName } ?: ROUTES.find { allows(plan, it) } ?: ROUTES.first()
        fun routeJson(route: Route) = buildJsonObject {
            put("name", route.name)
            put("title", route.title)
            put("bindStatus", when {
                allows(plan, route) -> "OK"
                route.planId == "TURBO" && trialAvailable(account) -> "TRIAL_TURBO"
                else -> "UPGRADE_${route.planId}"
            })
        }
        return buildJsonObject {
            putJsonArray("servers") { ROUTES.forEach { add(routeJson(it)) } }
            put("route", routeJson(current))
        }.toString()
    }

    private fun paymentPlans(): JsonElement = buildJsonObject {
        putJsonArray("plans") {
            PLANS.forEach { plan ->
                addJsonObject {
                    put("id", plan.id)
                    put("title", plan.title)
                    put("planMode", plan.planMode)
                    putJsonObject("prices") {
                        plan.prices.forEach { (currency, price) ->
                            putJsonObject(currency) {
                                put("price", price.first.toString())
                                put("originalPrice", price.second.toString())
                            }
                        }
                    }
                }
            }
        }
        put("defaultCurrency", "CNY")
    }

    private fun startPayment(account: Account, request: JsonObject): JsonElement {
        val plan = PLANS.find { it.id == text(request, "id") } ?: throw Refusal(UNKNOWN_PLAN, "unknown plan")
        if (text(request, "paidType") != "DANGBEI") throw Refusal(BAD_REQUEST, "unsupported payment type")
        val order = Order("DB${now()}${orders.size + 1}", newId(), account, plan)
        orders[order.confirmInfo] = order
        val price = plan.prices.getValue("CNY").first.toString()
        return buildJsonObject {
            put("confirmInfo", order.confirmInfo)
            putJsonObject("dangbei") {
                put("order", order.number)
                put("pid", plan.id)
                put("pname", plan.title)
                put("pdesc", "${plan.planId} for ${plan.days} days")
                put("is_contract", plan.planMode == "SUBSCRIPTION")
                put("price", price)
                put("channel", "DANGBEI")
                put("appidkey", DANGBEI_APP_KEY)
                put("usernick", account.email)
                put("dbkey", sha256("${order.number}|$price|$DANGBEI_APP_KEY".toByteArray()))
            }
        }
    }

    private fun confirmPayment(request: JsonObject): JsonElement {
        val order = orders[text(request, "confirmInfo")]
        val orderId = ((request["dangbei"] as? JsonObject)?.get("orderId") as? JsonPrimitive)?.contentOrNull
        if (order == null || order.confirmed || orderId != order.number) throw Refusal(UNKNOWN_ORDER, "unknown order")
        order.confirmed = true
        extendPlan(order.account, order.plan.planId, order.plan.days, order.plan.planMode)
        return JsonObject(emptyMap())
    }

    private fun extendPlan(account: Account, planId: String, days: Int, planMode: String) {
        val from = if (account.planId == planId && account.planExpiredAt > now()) account.planExpiredAt else now()
        account.planId = planId
        account.planMode = planMode
        account.planExpiredAt = from + days * DAY
        account.updatedAt = now()
    }

    private fun updateInfo(): JsonElement = buildJsonObject {
        put("version", updateVersion)
        put("intro", "Malus $updateVersion")
        put("url", "https://$address/files/update.apk")
    }

    private fun storeSupportFiles(contentType: String?, body: ByteArray): JsonElement {
        val boundary = contentType?.substringAfter("boundary=", "")?.trim('"').orEmpty()
        if (boundary.isEmpty()) throw Refusal(BAD_REQUEST, "not a multipart body")
        val stored = linkedMapOf<String, ByteArray>()
        // ISO-8859-1 maps bytes one to one, so the parts' bytes survive the split.
        for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n", "")
            if (!head.contains("; name=\"attachments\"")) continue
            val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: "attachment${stored.size + 1}"
            stored[name] = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        if (stored.isEmpty()) throw Refusal(BAD_REQUEST, "no attachments")
        return JsonPrimitive(newId().also { supportFiles[it] = stored })
    }

    private fun userJson(account: Account): JsonObject = buildJsonObject {
        put("id", account.id)
        put("uid", account.id)
        put("email", account.email)
        put("token", account.token)
        put("planId", account.planId)
        put("planMode", account.planMode)
        put("planExpiredAt", account.planExpiredAt)
        put("trialPlanId", account.trialPlanId)
        put("trialExpiredAt", account.trialExpiredAt)
        put("updatedAt", account.updatedAt)
        put("status", "active")
    }

    /** The same rule as User.currentPlan: GAME outranks TURBO; a plan or trial counts until its expiry. */
    private fun currentPlan(account: Account): String {
        val now = now()
        fun active(planId: String) = (account.trialPlanId == planId && account.trialExpiredAt >= now) ||
            (account.planId == planId && account.planExpiredAt >= now)
        return if (active("GAME")) "GAME" else if (active("TURBO")) "TURBO" else "FREE"
    }

    private fun trialAvailable(account: Account) = account.trialPlanId != "GAME" && account.trialExpiredAt == 0L

    private fun entitlementEnd(account: Account): Long = maxOf(
        if (account.planId != "FREE") account.planExpiredAt else 0L,
        if (account.trialPlanId != "FREE") account.trialExpiredAt else 0L,
    )

    private fun allows(plan: String, route: Route) = PLAN_RANK.indexOf(plan) >= PLAN_RANK.indexOf(route.planId)

    private fun signedIn(caller: Account?): Account = caller ?: throw Refusal(NOT_SIGNED_IN, "not signed in")

    private fun fields(body: ByteArray): JsonObject {
        if (body.isEmpty()) return JsonObject(emptyMap())
        val parsed = try {
            Json.parseToJsonElement(body.decodeToString())
        } catch (e: SerializationException) {
            null
        }
        return parsed as? JsonObject ?: throw Refusal(BAD_REQUEST, "the body is not a JSON object")
    }

    private fun text(request: JsonObject, key: String): String =
        (request[key] as? JsonPrimitive)?.contentOrNull ?: throw Refusal(BAD_REQUEST, "missing $key")

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun now() = System.currentTimeMillis()

    private fun newId() = UUID.randomUUID().toString().replace("-", "")
}

/** Runs the stand-in on its own: `[port] [updateVersion]`, port 0 or none for an ephemeral one. */
fun main(args: Array<String>) {
    StubBackend.start(args.getOrElse(1) { "1.0.0" }, args.getOrNull(0)?.toInt() ?: 0)
    println(StubBackend.address)
}
