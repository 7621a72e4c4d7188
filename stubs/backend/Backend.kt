/*
 * Replacement for the app's backend, which can't be had: a small HTTP server on loopback that
 * answers the app's requests from backend.json beside this file, in the format OkHttpUtils reads,
 * and stores the events posted to it.
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class Backend(var data: Data = load()) {
    /** What the data file holds; field names are its keys. */
    class Data {
        var country = 0
        var banned = mutableListOf<Int>()
        var minVersion = ""
        var update: JsonElement? = null
        var ads: JsonElement? = null
        var groups = JsonArray()
        var details = JsonArray()
    }

    val events = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "POST" && path == "/evets/e1/") {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            println("event: $body")
            events.add(body)
            return reply(exchange, 200, "ok")
        }
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val found: JsonElement? = when (path) {
            "/api/s2/mon/" -> data.ads
            "/api/s2/lijst/" -> data.groups
            "/api/s2/slim/" -> data.details
            "/api/s2/keuze/" -> data.details.firstOrNull { it.asJsonObject["v_ist"].asString == query["v_i"] }
            else -> null
        }
        if (found == null) return reply(exchange, 404, "")
        val version = query["vvrr"] ?: exchange.requestHeaders.getFirst("vvrr") ?: ""
        val entity = JsonObject()
        when {
            isBelow(version, data.minVersion) -> entity.add("resultaat", data.update).also { entity.addProperty("staat", 61004) }
            data.country in data.banned -> entity.add("resultaat", JsonObject()).also { entity.addProperty("staat", 61070) }
            else -> entity.add("resultaat", found).also { entity.addProperty("staat", 100) }
        }
        entity.addProperty("tekst", "")
        exchange.responseHeaders.add("ccrr", data.country.toString())
        reply(exchange, 200, encode("#$entity#"))
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        fun load(file: File = File("stubs/backend/backend.json")): Data = Gson().fromJson(file.readText(), Data::class.java)

        /** Dotted versions compared part by part, as numbers. */
        fun isBelow(version: String, min: String): Boolean {
            val a = version.split(".").map { it.toIntOrNull() ?: 0 }
            val b = min.split(".").map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(a.size, b.size)) {
                val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
                if (d != 0) return d < 0
            }
            return false
        }

        /**
         * Base64 of the text, then written row by row into 5 rows of n, the order that
         * OkHttpUtils.decrypt reads back column by column; what is past 5 * n stays last.
         */
        fun encode(text: String): String {
            val plain = Base64.getEncoder().encodeToString(text.toByteArray())
            val n = plain.length / 5
            val out = StringBuilder()
            for (row in 0 until 5) for (column in 0 until n) out.append(plain[column * 5 + row])
            return out.append(plain.substring(5 * n)).toString()
        }
    }
}
