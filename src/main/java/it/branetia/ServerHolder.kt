/*
 * Runs an embedded HTTP and WebSocket server that serves the bundled web/ assets, a small JSON API
 * and per-code rooms of connected clients. avvia picks a port, builds the Ktor module and starts
 * the server without blocking; ferma stops it and resets the shared state. Each WebSocket
 * connection joins the Stanza for its code in stanze, and only remote-role clients can send
 * commands to it. The room's coroutine scope comes from avvia and is cancelled by ferma.
 */
package it.branetia

import android.content.Context
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds

/**
 * Server HTTP + WebSocket della schermata Server.
 *
 * Protocollo:
 *  - monitor:  ws://IP:PORTA/ws/<CODICE>?role=monitor
 *  - remoto:   ws://IP:PORTA/ws/<CODICE>?role=remote
 *              remoto -> {"type":"set","patch":{...}} | {"type":"nibp"} | {"type":"reset"} | {"type":"silence"}
 *  - entrambi: {"type":"ping"} -> {"type":"pong"}
 */
object ServerHolder {

    /**
     * Used first; if it cannot be bound, portaLibera falls back to a port the system chooses.
     */
    const val PORTA_PREFERITA = 8000

    /**
     * server and scope are written only inside the synchronized avvia and ferma, and they are set
     * or cleared together.
     */
    private var server: EmbeddedServer<*, *>? = null
    private var scope: CoroutineScope? = null

    /**
     * Read by request handlers on server threads, so it is volatile. It holds 0 while the server
     * is stopped.
     */
    @Volatile
    var porta: Int = 0
        private set

    /**
     * Keyed by room code. An entry is created by the first connection with that code and removed
     * when its last client leaves.
     */
    internal val stanze = ConcurrentHashMap<String, Stanza>()

    /**
     * Looked up by lowercased file extension. Any extension not listed here is served as
     * application/octet-stream.
     */
    internal val TIPI = mapOf(
        "html" to ContentType.Text.Html,
        "js" to ContentType.Text.JavaScript,
        "css" to ContentType.Text.CSS,
        "json" to ContentType.Application.Json,
        "svg" to ContentType.Image.SVG,
        "png" to ContentType.Image.PNG,
        "ico" to ContentType("image", "x-icon"),
        "txt" to ContentType.Text.Plain,
    )

    /**
     * Binds a probe socket, reads its port and closes it. Example: if 8000 is busy,
     * ServerSocket(0) makes the system assign a free port, and that port is returned.
     */
    private fun portaLibera(preferita: Int): Int {
        for (p in listOf(preferita, 0)) {
            try {
                ServerSocket(p).use { return it.localPort }
            } catch (_: IOException) {
                // tentativo successivo
            }
        }
        throw IOException("Nessuna porta disponibile")
    }

    @Synchronized
    fun avvia(context: Context) {
        // Makes repeated calls harmless while a server is running.
        if (server != null) return
        // Keeps the application context rather than the caller's, because it outlives this call.
        val app = context.applicationContext
        val sc = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val p = portaLibera(PORTA_PREFERITA)
        val s = embeddedServer(CIO, port = p, host = "0.0.0.0") {
            modulo(app, sc)
        }
        // Passing false returns immediately instead of blocking the caller until shutdown.
        s.start(false)
        // The fields are assigned only after start succeeds, so a failure earlier leaves the
        // holder stopped.
        scope = sc
        server = s
        porta = p
    }

    @Synchronized
    fun ferma() {
        // Gives requests a 200 ms grace period and forces shutdown after 1000 ms.
        server?.stop(200, 1000)
        scope?.cancel()
        server = null
        scope = null
        porta = 0
        // Rooms belong to the stopped server's scope, so none are kept for a later avvia.
        stanze.clear()
    }

    /** Modulo Ktor: WebSocket + API + asset statici dall'asset bundle web/. */
    private fun Application.modulo(app: Context, sc: CoroutineScope) {
        // Pings every 20 s and drops a connection after 40 s without a response.
        install(WebSockets) {
            pingPeriodMillis = 20.seconds.inWholeMilliseconds
            timeoutMillis = 40.seconds.inWholeMilliseconds
        }
        routing {
            get("/api/info") {
                val ips = Rete.ipCandidati()
                call.respondText(
                    JSONObject()
                        .put("ip", ips[0]).put("ips", JSONArray(ips)).put("port", porta)
                        .toString(),
                    ContentType.Application.Json,
                )
            }
            get("/api/stanze") {
                val arr = JSONArray()
                // Only rooms with at least one monitor are listed. A room holding only remotes is
                // omitted.
                stanze.forEach { (c, st) ->
                    if (st.nMonitor() > 0) arr.put(JSONObject().put("codice", c).put("monitor", st.nMonitor()))
                }
                call.respondText(JSONObject().put("stanze", arr).toString(), ContentType.Application.Json)
            }
            webSocket("/ws/{codice}") {
                val codice = call.parameters["codice"].orEmpty()
                val ruolo = call.request.queryParameters["role"] ?: "monitor"
                // The code must be 1 to 12 ASCII letters or digits, and the role defaults to
                // monitor. For example, "ABC123" is accepted, while "a-b" is closed with
                // VIOLATED_POLICY.
                if (!codice.matches(Regex("[A-Za-z0-9]{1,12}")) || ruolo !in setOf("monitor", "remote")) {
                    close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "codice o ruolo non validi"))
                    return@webSocket
                }
                // computeIfAbsent is atomic, so clients joining at the same moment share one
                // Stanza; the lock on stanze keeps a leaving last client from removing it meanwhile.
                // The client is registered before the peer notification, so it counts among the
                // peers.
                val stanza = synchronized(stanze) {
                    stanze.computeIfAbsent(codice) { Stanza(sc) }.also { it.client[this] = ruolo }
                }
                stanza.inviaStato(this)
                stanza.inviaPeers()
                try {
                    // The loop ends when the client disconnects, and then the finally block runs.
                    for (frame in incoming) {
                        if (frame !is Frame.Text) continue
                        // Non-text frames and text that is not valid JSON are skipped silently.
                        val msg = try { JSONObject(frame.readText()) } catch (_: Exception) { continue }
                        // ping is answered for either role; every other type is acted on only for
                        // remotes.
                        when (msg.optString("type")) {
                            "ping" -> stanza.invia(this, """{"type":"pong"}""")
                            else -> if (ruolo == "remote") when (msg.optString("type")) {
                                "set" -> msg.optJSONObject("patch")?.let { stanza.imposta(it) }
                                "nibp" -> stanza.avviaNibp()
                                "reset" -> stanza.azzera()
                                "silence" -> stanza.silenzio()
                                else -> {}
                            }
                        }
                    }
                } finally {
                    val vuota = synchronized(stanze) {
                        stanza.client.remove(this)
                        // The two-argument remove deletes the entry only if it still maps to this
                        // instance, so a Stanza created by a newer connection is kept.
                        stanza.client.isEmpty().also { if (it) stanze.remove(codice, stanza) }
                    }
                    if (!vuota) stanza.inviaPeers() else stanza.annulla()
                }
            }
            get("/{percorso...}") {
                val parti = call.parameters.getAll("percorso") ?: emptyList()
                var bytes: ByteArray? = null
                var tipo = ContentType.Text.Html
                // Any ".." segment is refused, and an empty path falls through to the index.
                if (parti.isNotEmpty() && ".." !in parti) {
                    val rel = parti.joinToString("/")
                    bytes = try {
                        app.assets.open("web/$rel").use { it.readBytes() }
                    } catch (_: IOException) {
                        null
                    }
                    if (bytes != null) {
                        // For example, "app.JS" maps to "js", while a name without a dot yields ""
                        // and gets octet-stream.
                        tipo = TIPI[rel.substringAfterLast('.', "").lowercase()]
                            ?: ContentType.Application.OctetStream
                    }
                }
                if (bytes == null) {
                    // Fallback SPA: ogni percorso non-file serve l'indice.
                    bytes = try {
                        app.assets.open("web/index.html").use { it.readBytes() }
                    } catch (_: IOException) {
                        null
                    }
                    tipo = ContentType.Text.Html
                }
                // This happens only when even web/index.html is missing from the assets.
                if (bytes == null) {
                    call.respondText(
                        "Schermate non incluse nell'app",
                        status = HttpStatusCode.ServiceUnavailable,
                    )
                } else {
                    call.respondBytes(bytes, tipo)
                }
            }
        }
    }

}
