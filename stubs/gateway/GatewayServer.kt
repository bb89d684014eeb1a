// Stand-in for the reporting gateways of Ecuador and Peru, which can't be had here: a small HTTP
// server on this machine answering POST <base>/PositionReportPX. Alone: `main(port)`; tests and the
// example start it in-process and point the setting gateway.ec or gateway.pe at its baseUrl.
package gateway

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class GatewayServer(private val name: String, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Each report that had all its fields, in the order received. */
    val reports: MutableList<Map<*, *>> = Collections.synchronizedList(ArrayList())

    val baseUrl = "http://${server.address.hostString}:${server.address.port}/xservice/"

    init {
        server.createContext("/xservice/PositionReportPX") { exchange ->
            val json = exchange.requestBody.readBytes().decodeToString()
            val report = runCatching { Gson().fromJson(json, Map::class.java) }.getOrNull()
            val complete = exchange.requestMethod == "POST" && report != null && FIELDS.all { report[it] != null }
            if (complete) {
                reports += report!!
                println("[$name gateway] received $json")
            }
            // A JSON string, so that both the scalars and the Gson converter read the reply.
            val reply = (if (complete) "\"OK\"" else "\"ERROR: missing fields\"").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    companion object {
        val FIELDS = listOf("Altitud", "CalidadGPS", "EstadoIgnicion", "Evento", "Rumbo", "FechaHora", "Id", "Latitud",
            "Longitud", "NivelBateriaDispositivo", "Velocidad", "VoltajeAlimentacionDispositivo", "VoltajeBateriaDispositivo")
    }
}

fun main(args: Array<String>) {
    val gateway = GatewayServer("local", args.firstOrNull()?.toInt() ?: 8080)
    println("Gateway listening at ${gateway.baseUrl}")
}
