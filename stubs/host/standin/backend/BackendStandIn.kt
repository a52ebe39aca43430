package standin.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * STAND-IN for the app's backend servers, which can't be had here. One process-local server
 * answers every host name the app calls (all mapped to 127.0.0.1 by stubs/hosts):
 * - service.example: the REST API under /api/v1/ (plans, server list, device and traffic
 *   reports, app update check and APK download, licence server, sign-in: OAuth start and token
 *   refresh);
 * - primary.example / fallback.example: VPN server credentials (/api/v1/vpn/servers);
 * - health-service.example: server-health.json and probe reports;
 * - vpn-service.example / mirror.vpn-service.example: connection telemetry;
 * - ip-api.com (plain HTTP, port 80): geo/ISP lookup.
 * HTTPS on 443 uses a self-signed certificate for these names (made with the JDK's keytool);
 * [start] makes the calling JVM trust it. Answers come from the request and the data files in
 * stubs/backend. The licence server refuses every activation and every licence look-up; the
 * sign-in part issues signed tokens to anyone.
 */
class BackendStandIn private constructor(private val dataDir: File) : AutoCloseable {

    companion object {
        private const val API = "/api/v1/"
        private const val ACCESS_TTL_S = 3600L
        private const val REFRESH_TTL_S = 30 * 24 * 3600L
        private const val STORE_PASS = "stand-in"

        /**
         * Starts the stand-in on 127.0.0.1:443 (HTTPS) and :80 (HTTP), serving the data files
         * in [dataDir], and installs trust in its certificate in this JVM. While another
         * stand-in holds the ports (e.g. another checkout's tests), it waits up to 2 minutes.
         */
        fun start(dataDir: File = File(System.getProperty("standin.data", "stubs/backend"))): BackendStandIn =
            BackendStandIn(dataDir).also { it.bind(installTrust()) }

        // ─── TLS ────────────────────────────────────────────────────────

        /**
         * Makes this JVM trust the stand-in's certificate and returns the server's TLS context. The
         * key pair is made once per tls dir by keytool, for every name in stubs/hosts. The trust
         * store is set as javax.net.ssl.trustStore, which the default trust managers (OkHttp's) read
         * when a client is built, and as the default SSLContext (HttpsURLConnection's): call this
         * before the app builds its clients.
         */
        fun installTrust(): SSLContext {
            val tlsDir = tlsDir()
            val keyStore = File(tlsDir, "server.p12")
            val trustStore = File(tlsDir, "trust.p12")
            // The certificate is valid for a year; a new one is made after 300 days.
            if (!trustStore.exists() || System.currentTimeMillis() - keyStore.lastModified() > 300 * 86_400_000L) {
                keyStore.delete()
                val names = File(System.getProperty("standin.hosts", "stubs/hosts")).readLines()
                    .filter { it.startsWith("127.0.0.1") }
                    .flatMap { it.split(Regex("\\s+")).drop(1) }
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val proc = ProcessBuilder(
                    keytool, "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=Backend stand-in", "-validity", "365", "-storetype", "PKCS12",
                    "-keystore", keyStore.path, "-storepass", STORE_PASS, "-keypass", STORE_PASS,
                    "-ext", "SAN=" + (names.map { "dns:$it" } + "ip:127.0.0.1").joinToString(",")
                ).redirectErrorStream(true).start()
                val output = proc.inputStream.bufferedReader().readText()
                check(proc.waitFor() == 0) { "keytool failed: $output" }
                val trust = KeyStore.getInstance("PKCS12").apply { load(null, null) }
                trust.setCertificateEntry("standin", load(keyStore).getCertificate("standin"))
                FileOutputStream(trustStore).use { trust.store(it, STORE_PASS.toCharArray()) }
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASS)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(load(keyStore), STORE_PASS.toCharArray())
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(load(trustStore))
            val client = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
            SSLContext.setDefault(client)
            HttpsURLConnection.setDefaultSSLSocketFactory(client.socketFactory)
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        }

        private fun tlsDir() = File(System.getProperty("standin.tls.dir", "target/standin-tls")).apply { mkdirs() }

        private fun load(file: File) = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(file).use { load(it, STORE_PASS.toCharArray()) }
        }

        /** Runs the stand-in until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = start()
            Runtime.getRuntime().addShutdownHook(Thread { standIn.close() })
            println("Backend stand-in on 127.0.0.1:443 and :80; trust store " + System.getProperty("javax.net.ssl.trustStore"))
            Thread.currentThread().join()
        }
    }

    /** Bodies of the traffic, telemetry and probe reports received, in order. */
    val trafficReports = CopyOnWriteArrayList<JsonObject>()
    val connectionReports = CopyOnWriteArrayList<JsonObject>()
    val probeReports = CopyOnWriteArrayList<JsonObject>()

    /** The token signing key, kept beside the TLS keys so tokens outlive a restart. */
    private val secret = File(tlsDir(), "signing.key").let { f ->
        if (!f.exists()) f.writeBytes(ByteArray(32).also { SecureRandom().nextBytes(it) })
        f.readBytes()
    }
    private lateinit var executor: ExecutorService
    private val servers = mutableListOf<HttpServer>()

    private fun bind(ssl: SSLContext) {
        val deadline = System.currentTimeMillis() + 120_000
        while (true) {
            try {
                val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50)
                servers += https
                https.httpsConfigurator = HttpsConfigurator(ssl)
                servers += HttpServer.create(InetSocketAddress("127.0.0.1", 80), 50)
                break
            } catch (e: BindException) {
                servers.forEach { it.stop(0) }
                servers.clear()
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(500)
            }
        }
        executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        for (server in servers) {
            server.executor = executor
            server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            server.start()
        }
    }

    override fun close() {
        servers.forEach { it.stop(0) }
        executor.shutdownNow()
    }

    // ─── Dispatch ───────────────────────────────────────────────────

    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json", val location: String? = null)

    private fun json(code: Int, body: JsonElement) = Reply(code, body.toString().toByteArray())
    private fun ok(data: JsonElement?) = json(200, JsonObject().apply { addProperty("success", true); add("data", data) })
    /** An application-level refusal: HTTP 200 with success=false and the reason. */
    private fun refuse(error: String) = json(200, JsonObject().apply { addProperty("success", false); addProperty("error", error) })
    private fun status(code: Int, error: String) = json(code, JsonObject().apply { addProperty("error", error) })

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
            val path = ex.requestURI.path
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val account = bearerAccount(ex.requestHeaders.getFirst("Authorization"))
            when (host) {
                "service.example" -> api(ex.requestMethod, path, query, body, account)
                "primary.example", "fallback.example" ->
                    if (path == "${API}vpn/servers") vpnServers(account) else status(404, "not found")
                "health-service.example" -> when (path) {
                    "/files/server-health.json" -> json(200, health())
                    "${API}probe/report" -> report(body, probeReports, "device_id", "results")
                    else -> status(404, "not found")
                }
                "vpn-service.example", "mirror.vpn-service.example" ->
                    if (path == "${API}health/report") {
                        report(body, connectionReports, "protocol", "server_ip", "server_port", "success", "ts")
                    } else status(404, "not found")
                "ip-api.com" -> if (path == "/json/") geo(ex.remoteAddress.address.hostAddress, query["fields"]) else status(404, "not found")
                else -> status(404, "unknown host $host")
            }
        } catch (e: Exception) {
            status(400, "bad request: ${e.message}")
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        reply.location?.let { ex.responseHeaders.add("Location", it) }
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.write(reply.body)
    }

    private fun api(method: String, path: String, query: Map<String, String>, body: String, account: String?): Reply {
        if (path.startsWith("/downloads/")) return download(path.removePrefix("/downloads/"))
        if (!path.startsWith(API)) return status(404, "not found")
        val route = path.removePrefix(API)
        if (method == "GET" && route.startsWith("auth/oauth/")) return oauthStart(route.removePrefix("auth/oauth/"), query["redirect_uri"], query["state"])
        return when ("$method $route") {
            "GET plans" -> ok(JsonObject().apply { add("plans", data("plans.json")) })
            "GET servers" -> ok(JsonObject().apply {
                add("servers", JsonArray().apply {
                    data("servers.json").asJsonArray.map { it.asJsonObject }.forEach { s ->
                        add(JsonObject().apply { add("country", s["country"]); add("city", s["city"]) })
                    }
                })
            })
            "POST traffic/report" -> trafficReport(JsonParser.parseString(body).asJsonObject)
            "GET app/android/update" -> update(query["currentVersion"] ?: return status(400, "currentVersion missing"))
            // The licence server: no key, account or device is ever confirmed.
            "POST license/activate" -> {
                val code = JsonParser.parseString(body).asJsonObject["activationCode"]?.asString.orEmpty()
                refuse(if (code.isBlank()) "Ключ активации не указан" else "Ключ активации не найден")
            }
            "GET license/me" -> if (account == null) status(401, "unauthorized") else refuse("Лицензия не найдена")
            "POST devices/register" -> refuse("Лицензия не найдена")
            "GET devices/check" -> refuse("Устройство не зарегистрировано")
            "POST auth/refresh" -> {
                val claims = verify(JsonParser.parseString(body).asJsonObject["refreshToken"]?.asString.orEmpty(), "refresh")
                if (claims == null) refuse("Недействительный refresh token") else ok(tokens(claims["sub"].asString))
            }
            else -> status(404, "not found")
        }
    }

    private fun data(name: String): JsonElement = JsonParser.parseString(File(dataDir, name).readText())

    // ─── Sign-in: HS256 JWTs signed with this instance's secret ─────

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun hmac(text: String) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret, "HmacSHA256")); doFinal(text.toByteArray())
    }

    private fun jwt(sub: String, type: String, ttl: Long): String {
        val claims = JsonObject().apply {
            addProperty("sub", sub); addProperty("typ", type)
            addProperty("exp", System.currentTimeMillis() / 1000 + ttl); addProperty("jti", UUID.randomUUID().toString())
        }
        val unsigned = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
        return unsigned + "." + b64(hmac(unsigned))
    }

    /** The token's claims when it is ours, of [type] and not expired; else null. */
    private fun verify(token: String, type: String): JsonObject? {
        val parts = token.split('.')
        if (parts.size != 3 || !MessageDigest.isEqual(b64(hmac(parts[0] + "." + parts[1])).toByteArray(), parts[2].toByteArray())) return null
        val claims = JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
        return claims.takeIf { it["typ"].asString == type && it["exp"].asLong > System.currentTimeMillis() / 1000 }
    }

    private fun bearerAccount(header: String?): String? =
        header?.takeIf { it.startsWith("Bearer ") }?.let { verify(it.removePrefix("Bearer "), "access") }?.get("sub")?.asString

    private fun tokens(sub: String) = JsonObject().apply {
        addProperty("accessToken", jwt(sub, "access", ACCESS_TTL_S))
        addProperty("refreshToken", jwt(sub, "refresh", REFRESH_TTL_S))
        addProperty("expiresIn", ACCESS_TTL_S)
    }

    /**
     * Signs the visitor in as "<provider>:stand-in-user" and sends the tokens to the app's callback,
     * with the request's state where it had one.
     */
    private fun oauthStart(provider: String, redirect: String?, state: String?): Reply {
        if (provider.isBlank() || redirect != "talrario://oauth/callback") return status(400, "bad provider or redirect_uri")
        val t = tokens("${provider.lowercase()}:stand-in-user")
        val location = redirect + "?" + listOfNotNull("access_token", "refresh_token", "expires_in", state?.let { "state" })
            .zip(listOfNotNull(t["accessToken"].asString, t["refreshToken"].asString, t["expiresIn"].asString, state))
            .joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
        return Reply(302, ByteArray(0), location = location)
    }

    // ─── Answers ────────────────────────────────────────────────────

    /**
     * Credentials for the signed-in account. No licence is ever confirmed, so every account is on
     * the free plan and gets the free-tier servers, with a password/uuid derived from its name.
     */
    private fun vpnServers(account: String?): Reply {
        account ?: return status(401, "unauthorized")
        val list = JsonArray()
        for (s in data("servers.json").asJsonArray.map { it.asJsonObject }.filter { it["tier"].asString == "free" }) {
            val creds = s["credentials"].asJsonObject.deepCopy()
            val userSecret = b64(hmac("$account/${s["id"].asInt}"))
            if (s["protocol"].asString == "vless") creds.addProperty("uuid", UUID.nameUUIDFromBytes(userSecret.toByteArray()).toString())
            else creds.addProperty("password", userSecret)
            list.add(s.deepCopy().apply { remove("tier"); add("credentials", creds) })
        }
        return ok(JsonObject().apply { addProperty("plan", "free"); add("servers", list) })
    }

    private fun trafficReport(r: JsonObject): Reply {
        if (r["deviceId"]?.asString.isNullOrBlank()) return refuse("deviceId missing")
        if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(r["date"]?.asString.orEmpty())) return refuse("bad date")
        if (r["bytesDownloaded"].asLong < 0 || r["bytesUploaded"].asLong < 0) return refuse("negative byte count")
        trafficReports += r
        return ok(null)
    }

    /** A report is kept when its body has every [required] field. */
    private fun report(body: String, into: MutableList<JsonObject>, vararg required: String): Reply {
        val r = JsonParser.parseString(body).asJsonObject
        val missing = required.filter { !r.has(it) }
        if (missing.isNotEmpty()) return status(400, "missing $missing")
        into += r
        return json(200, JsonObject().apply { addProperty("accepted", true) })
    }

    /** health.json, with each protocol's availability replaced by the latest probe result for it. */
    private fun health(): JsonElement {
        val root = data("health.json").asJsonObject
        val latest = probeReports.flatMap { it["results"].asJsonArray.map { r -> r.asJsonObject } }
            .associate { (it["ip"].asString to it["proto"].asString) to it["ok"].asBoolean }
        for (s in root["servers"].asJsonArray.map { it.asJsonObject }) {
            for ((proto, state) in s["protocols"].asJsonObject.entrySet()) {
                latest[s["ip"].asString to proto]?.let { state.asJsonObject.addProperty("available", it) }
            }
        }
        return root
    }

    private fun versionParts(v: String) = v.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }

    private fun update(current: String): Reply {
        val latest = data("update.json").asJsonObject
        val version = latest["version"].asString
        val newer = versionParts(version).zip(versionParts(current)).firstOrNull { (a, b) -> a != b }?.let { (a, b) -> a > b } ?: false
        val apk = File(dataDir, latest["apk"].asString)
        return ok(JsonObject().apply {
            addProperty("updateAvailable", newer)
            addProperty("version", version)
            addProperty("versionCode", latest["versionCode"].asInt)
            addProperty("changelog", latest["changelog"].asString)
            addProperty("downloadUrl", if (newer) "https://service.example/downloads/${apk.name}" else "")
            addProperty("sha256", MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) })
        })
    }

    private fun download(name: String): Reply {
        val file = File(dataDir, name)
        if (name.contains('/') || !name.endsWith(".apk") || !file.isFile) return status(404, "not found")
        return Reply(200, file.readBytes(), "application/vnd.android.package-archive")
    }

    /** ip-api's answer for the caller's address (geo.json, else its "default"), limited to [fields]. */
    private fun geo(address: String, fields: String?): Reply {
        val all = data("geo.json").asJsonObject
        // The real ip-api looks up the caller's public address and can answer with status fail.
        // This always answers success, using geo.json's entry for the caller's address (here a
        // loopback one) or else its default entry.
        val entry = (all[address] ?: all["default"]).asJsonObject.deepCopy().apply { addProperty("status", "success") }
        val wanted = fields?.split(',')?.toSet() ?: return json(200, entry)
        return json(200, JsonObject().apply { entry.entrySet().filter { it.key in wanted }.forEach { add(it.key, it.value) } })
    }
}
