// Stand-in for the servers the upload code talks to: the sign-in token endpoint (TLS), the device-service route lookup, the device's file API over an in-memory tree, and a Sumo Logic collector; all on 127.0.0.1.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Starts a plain HTTP server and a TLS server on free local ports when built, and stops both on
 * close; trust() makes later HttpsURLConnection calls accept the TLS side's certificate, made by
 * keytool for this run. The TLS side answers only /oauth/token, issuing access-1, access-2 and so
 * on for the set refresh token, and 403 for any other request. The HTTP side logs every request;
 * /sumo bodies go to sumoRecords without a token check, every other path needs an issued Bearer
 * token (else 401), and a non-zero failWith answers every /sdk/ path with that status. The route
 * lookup points internalURL at internalUrl or this server. File calls share nodes under one lock:
 * a create needs an existing parent and a free name (else 409, or 'photo.jpg' becomes 'photo
 * (1).jpg' with resolveNameConflict=true), and a resumable file stays out of searches and listings
 * until a chunk at an offset equal to its size says done. The next failChunks chunks get 500, and
 * listings page by an index token capped by pageSize.
 */
class DeviceStandIn(
    /** The device's SDK version, as the route lookup reports it. */
    var apiVersion: String = "2.10.0-1788",
    /** The refresh token the sign-in endpoint accepts. */
    var refreshToken: String = "refresh-1"
) : AutoCloseable {
    /** One file or folder of the device's tree. */
    class Node(val id: String, val parentId: String, var name: String, val mimeType: String) {
        val content = java.io.ByteArrayOutputStream()
        var custom = ""
        var done = false
        var date = ""
    }

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val sslContext = selfSignedContext()

    val nodes = linkedMapOf<String, Node>()
    val groups = mutableMapOf<String, MutableSet<String>>()
    val groupPatches = CopyOnWriteArrayList<String>()
    val requests = CopyOnWriteArrayList<String>()
    val sumoRecords = CopyOnWriteArrayList<String>()
    val issuedTokens = CopyOnWriteArrayList<String>()

    /** Status to answer the file API with instead of its own, while set. */
    @Volatile var failWith = 0

    /** The device's local route as the lookup gives it; null gives this server. */
    @Volatile var internalUrl: String? = null

    /** Most entries the listing gives in one page, whatever limit the client asks. */
    @Volatile var pageSize = 1000

    /** Status to answer the chunk PUTs with, this many times. */
    @Volatile var failChunks = 0

    val url get() = "http://127.0.0.1:${http.address.port}"
    val authDomain get() = "127.0.0.1:${https.address.port}"
    val sumoUrl get() = "$url/sumo"

    init {
        http.createContext("/") { exchange -> answer(exchange) }
        https.httpsConfigurator = HttpsConfigurator(sslContext)
        https.createContext("/oauth/token") { exchange -> token(exchange) }
        http.start()
        https.start()
    }

    /** Makes this run's HTTPS connections trust the sign-in endpoint's certificate. */
    fun trust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
    }

    override fun close() {
        http.stop(0)
        https.stop(0)
    }

    fun folder(name: String, parentId: String = "root"): Node = add(name, parentId, "application/x.wd.dir").also { it.done = true }

    fun file(name: String, parentId: String, bytes: ByteArray, custom: String = "", date: String = ""): Node =
        add(name, parentId, "image/jpeg").also {
            it.content.write(bytes)
            it.custom = custom
            it.date = date
            it.done = true
        }

    fun children(parentId: String) = synchronized(nodes) { nodes.values.filter { it.parentId == parentId && it.done } }

    private fun add(name: String, parentId: String, mimeType: String) = synchronized(nodes) {
        Node("id${nodes.size + 1}", parentId, name, mimeType).also { nodes[it.id] = it }
    }

    private fun token(exchange: HttpExchange) {
        val form = query(exchange.requestBody.readBytes().decodeToString())
        if (form["grant_type"] != "refresh_token" || form["refresh_token"] != refreshToken) {
            return reply(exchange, 403, JSONObject().put("error", "invalid_grant").toString())
        }
        val token = "access-${issuedTokens.size + 1}"
        issuedTokens.add(token)
        reply(exchange, 200, JSONObject().put("access_token", token).put("token_type", "Bearer").toString())
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val params = query(exchange.requestURI.rawQuery ?: "")
        val method = exchange.requestMethod
        requests.add("$method ${exchange.requestURI}")
        val body = exchange.requestBody.readBytes()
        if (path == "/sumo") {
            sumoRecords.add(body.decodeToString())
            return reply(exchange, 200, "")
        }
        val auth = exchange.requestHeaders.getFirst("Authorization") ?: ""
        if (auth.removePrefix("Bearer ") !in issuedTokens) return reply(exchange, 401, "{\"key\":\"unauthorized\"}")
        if (failWith != 0 && path.startsWith("/sdk/")) return reply(exchange, failWith, "{\"key\":\"failed\"}")
        val parts = path.trim('/').split('/')
        synchronized(nodes) {
            when {
                path.startsWith("/device/v1/device/") || path.endsWith("/network") -> routes(exchange)
                path == "/sdk/v1/device" -> reply(exchange, 200, "{\"id\":\"device\"}")
                path == "/sdk/v2/filesSearch/parentAndName" -> {
                    val node = children(params["parentID"] ?: "").firstOrNull { it.name == params["name"] }
                    if (node == null) reply(exchange, 404, "{\"key\":\"notFound\"}") else reply(exchange, 200, JSONObject().put("id", node.id).toString())
                }
                path == "/sdk/v2/filesSearch/parents" -> listing(exchange, params)
                path == "/sdk/v2/filesSearch/parentAndContentHash" -> {
                    val found = children(params["parentID"] ?: "").any { it.custom.isNotEmpty() && it.custom == params["contentHash"] }
                    reply(exchange, if (found) 204 else 404, "")
                }
                path == "/sdk/v2/files" && method == "POST" -> create(exchange, body, params, true)
                path == "/sdk/v2/files/resumable" && method == "POST" -> create(exchange, body, params, false)
                parts.size == 6 && parts[4] == "resumable" && method == "PUT" -> chunk(exchange, nodes[parts[3]], body, params)
                parts.size == 4 && parts[2] == "files" && method == "GET" -> {
                    val node = nodes[parts[3]] ?: return reply(exchange, 404, "{\"key\":\"notFound\"}")
                    reply(exchange, 200, json(node).toString())
                }
                parts.size == 4 && parts[2] == "files" && method == "PATCH" -> {
                    val node = nodes[parts[3]] ?: return reply(exchange, 404, "{\"key\":\"notFound\"}")
                    val patch = JSONObject(body.decodeToString())
                    node.name = patch.optString("name", node.name)
                    node.custom = patch.optString("custom", node.custom)
                    reply(exchange, 204, "")
                }
                parts.size == 6 && parts[2] == "fileGroups" -> {
                    val members = groups.getOrPut(parts[3]) { mutableSetOf() }
                    val status = if (method == "PUT") { if (members.add(parts[5])) 204 else 409 } else { if (members.remove(parts[5])) 204 else 404 }
                    reply(exchange, status, "")
                }
                parts.size == 4 && parts[2] == "fileGroups" && method == "PATCH" -> {
                    groupPatches.add(body.decodeToString())
                    reply(exchange, 204, "")
                }
                else -> reply(exchange, 404, "{\"key\":\"notFound\"}")
            }
        }
    }

    private fun routes(exchange: HttpExchange) {
        val network = JSONObject().put("internalDNSName", "").put("internalURL", internalUrl ?: url).put("portForwardURL", "").put("proxyURL", "")
        val data = JSONObject().put("type", "monarch2").put("cloudConnected", true).put("apiVersion", apiVersion)
            .put("firmware", JSONObject().put("wiri", "5.2.0-1234")).put("network", network)
        reply(exchange, 200, JSONObject().put("data", data).toString())
    }

    private fun listing(exchange: HttpExchange, params: Map<String, String>) {
        val all = children(params["ids"] ?: "")
        val from = params["pageToken"]?.toIntOrNull() ?: 0
        val limit = minOf(params["limit"]?.toIntOrNull() ?: 1000, pageSize)
        val page = all.drop(from).take(limit)
        val files = JSONArray()
        page.forEach { files.put(json(it).put("image", JSONObject().put("date", it.date))) }
        val next = if (from + limit < all.size) (from + limit).toString() else ""
        reply(exchange, 200, JSONObject().put("files", files).put("pageToken", next).toString())
    }

    private fun create(exchange: HttpExchange, body: ByteArray, params: Map<String, String>, finished: Boolean) {
        val text = body.decodeToString()
        val meta = JSONObject(text.substring(text.indexOf('{'), text.indexOf("}\r\n") + 1))
        val parentId = meta.getString("parentID")
        if (parentId != "root" && parentId !in nodes) return reply(exchange, 404, "{\"key\":\"parentNotFound\"}")
        var name = meta.getString("name")
        if (children(parentId).any { it.name == name }) {
            if (params["resolveNameConflict"] != "true") return reply(exchange, 409, "{\"key\":\"fileExists\"}")
            name = name.substringBeforeLast('.') + " (1)" + name.substring(name.substringBeforeLast('.').length)
        }
        val node = add(name, parentId, meta.optString("mimeType", "application/octet-stream"))
        node.custom = meta.optString("custom")
        node.done = finished
        exchange.responseHeaders.add("Location", "$url/sdk/v2/files/${node.id}")
        reply(exchange, 201, "")
    }

    private fun chunk(exchange: HttpExchange, node: Node?, body: ByteArray, params: Map<String, String>) {
        if (node == null) return reply(exchange, 404, "{\"key\":\"notFound\"}")
        if (failChunks > 0) {
            failChunks--
            return reply(exchange, 500, "{\"key\":\"failed\"}")
        }
        if (params["offset"]?.toLong() != node.content.size().toLong()) return reply(exchange, 400, "{\"key\":\"badOffset\"}")
        node.content.write(body)
        if (params["done"] == "true") node.done = true
        reply(exchange, 204, "")
    }

    private fun json(node: Node) = JSONObject().put("id", node.id).put("name", node.name)
        .put("size", node.content.size()).put("custom", node.custom)

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        exchange.close()
    }

    private fun query(text: String): Map<String, String> = text.split('&').filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** A key pair for 127.0.0.1, made with the JDK's keytool for this run. */
    private fun selfSignedContext(): SSLContext {
        val store = File.createTempFile("standin", ".p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start()
        process.inputStream.readBytes()
        check(process.waitFor() == 0) { "keytool failed" }
        val keyStore = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "standin".toCharArray()) } }
        store.delete()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, "standin".toCharArray()) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }
}
