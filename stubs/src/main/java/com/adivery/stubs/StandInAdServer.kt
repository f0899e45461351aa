// Stands in for the real Adivery ad server: a tiny local HTTP server for tests and the example app.
package com.adivery.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StandInAdServer : Closeable {
    data class Request(val method: String, val path: String, val query: String?, val body: String, val headers: Map<String, String>)

    private class Answer(val status: Int, val body: ByteArray, val contentType: String)

    private val lock = Object()
    private val recorded = ArrayList<Request>()
    private val ads = ConcurrentHashMap<String, Answer>()
    private val media = ConcurrentHashMap<String, Answer>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    @Volatile var installation: String = """{"networks":[],"cache_time":1}"""
    @Volatile var ipStatus: String = """{"verified":true,"gdpr":false}"""

    val baseUrl: String
        get() = "http://127.0.0.1:" + (server ?: error("server not started")).address.port

    val requests: List<Request>
        get() = synchronized(lock) { ArrayList(recorded) }

    fun start(): StandInAdServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val ex = Executors.newFixedThreadPool(4) { r -> Thread(r, "stand-in-ad-server").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = ex
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    override fun close() = stop()

    fun setAdResponse(placementId: String, json: String) {
        ads[placementId] = Answer(200, json.toByteArray(), JSON)
    }

    fun setAdError(placementId: String, status: Int, json: String) {
        ads[placementId] = Answer(status, json.toByteArray(), JSON)
    }

    fun setMedia(path: String, bytes: ByteArray, contentType: String) {
        media[path] = Answer(200, bytes, contentType)
    }

    fun awaitRequest(path: String, timeoutMs: Long = 5000): Request? {
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (true) {
                recorded.firstOrNull { it.path == path }?.let { return it }
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return null
                lock.wait(left)
            }
        }
    }

    fun countRequests(path: String): Int = synchronized(lock) { recorded.count { it.path == path } }

    private fun handle(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val headers = ex.requestHeaders.entries.associate { (k, v) -> k to v.joinToString(",") }
            val req = Request(ex.requestMethod, ex.requestURI.path, ex.requestURI.rawQuery, body, headers)
            synchronized(lock) {
                recorded.add(req)
                lock.notifyAll()
            }
            val answer = answerFor(req)
            ex.responseHeaders.set("Content-Type", answer.contentType)
            ex.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
            if (answer.body.isNotEmpty()) ex.responseBody.write(answer.body)
        } catch (e: Exception) {
            System.err.println("StandInAdServer: $e")
        } finally {
            ex.close()
        }
    }

    private fun answerFor(req: Request): Answer {
        if (req.method.equals("GET", ignoreCase = true)) {
            return media[req.path] ?: Answer(200, ByteArray(0), "text/plain")
        }
        return when (req.path) {
            "/installation" -> json(200, installation)
            "/ip-status" -> json(200, ipStatus)
            "/request-analytics" -> json(200, "{}")
            "/ad-request" -> {
                val id = PLACEMENT.find(req.body)?.groupValues?.get(1)
                (id?.let { ads[it] }) ?: json(400, """{"errors":["unknown placement"]}""")
            }
            else -> json(404, """{"errors":["not found"]}""")
        }
    }

    private fun json(status: Int, body: String) = Answer(status, body.toByteArray(), JSON)

    private companion object {
        const val JSON = "application/json; charset=UTF-8"
        val PLACEMENT = Regex("\"placement_id\"\\s*:\\s*\"([^\"]*)\"")
    }
}
