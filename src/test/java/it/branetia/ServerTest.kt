package it.branetia

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ServerTest {

    private lateinit var schermata: ActivityController<ServerActivity>
    private val http = HttpClient.newHttpClient()

    @Before
    fun avvia() {
        schermata = Robolectric.buildActivity(ServerActivity::class.java).setup()
    }

    @After
    fun ferma() {
        schermata.destroy()
    }

    private fun get(percorso: String): HttpResponse<String> = http.send(
        HttpRequest.newBuilder(URI("http://127.0.0.1:${ServerHolder.porta}$percorso")).build(),
        HttpResponse.BodyHandlers.ofString(),
    )

    /** Un client WebSocket che mette in coda i messaggi ricevuti e il codice di chiusura. */
    private inner class Client(codice: String, ruolo: String) : WebSocket.Listener {
        val arrivati = LinkedBlockingQueue<JSONObject>()
        val chiuso = CompletableFuture<Int>()
        // Blocks for up to 5 s until the handshake completes, so the socket is open once the
        // constructor returns.
        val ws: WebSocket = http.newWebSocketBuilder()
            .buildAsync(URI("ws://127.0.0.1:${ServerHolder.porta}/ws/$codice?role=$ruolo"), this).get(5, TimeUnit.SECONDS)

        override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            // Each onText must request the next message. Without this call, the listener would
            // stop receiving after the first frame.
            arrivati.add(JSONObject(data.toString())); ws.request(1); return null
        }
        override fun onClose(ws: WebSocket, code: Int, reason: String): CompletionStage<*>? {
            // Completes with the close code the server sent, which lets tests check refusals.
            chiuso.complete(code); return null
        }
        fun invia(msg: String) { ws.sendText(msg, true).get(5, TimeUnit.SECONDS) }

        /** Il prossimo messaggio del tipo dato che soddisfa la condizione. */
        fun attendi(tipo: String, secondi: Long = 5, cond: (JSONObject) -> Boolean = { true }): JSONObject {
            // One deadline covers all skipped messages, so a stream of non-matching messages
            // cannot extend the wait.
            val fine = System.nanoTime() + TimeUnit.SECONDS.toNanos(secondi)
            while (true) {
                // Once the remaining time is zero or negative, poll returns null at once and the
                // wait fails with the type that never came.
                val m = arrivati.poll(fine - System.nanoTime(), TimeUnit.NANOSECONDS) ?: throw AssertionError("nessun $tipo")
                if (m.getString("type") == tipo && cond(m)) return m
            }
        }
    }

    /**
     * TextView is tested before ViewGroup. Other views contribute no text.
     */
    private fun testi(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { testi(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun laSchermataServerMostraGliIndirizziSiAnnunciaEFermaIlServer() {
        val porta = ServerHolder.porta
        val info = JSONObject(get("/api/info").body())
        assertEquals(porta, info.getInt("port"))
        assertEquals(Rete.ipCandidati()[0], info.getString("ip"))
        // No room exists until a WebSocket client joins.
        assertEquals(0, JSONObject(get("/api/stanze").body()).getJSONArray("stanze").length())
        val mostrati = testi(schermata.get().window.decorView)
        assertTrue(mostrati.toString(), "http://${info.getString("ip")}:$porta" in mostrati)

        val nsd = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NsdManager::class.java))
        val chiave = NsdServiceInfo().apply { serviceName = "Monitor ${android.os.Build.MODEL}"; serviceType = "_branetia._tcp" }
        // The registration is looked up by the same name and type that ServerActivity builds.
        val annunciato = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(chiave))!!
        assertEquals(porta, annunciato.port)
        assertEquals(info.getString("ip"), String(annunciato.attributes["ip"]!!))

        schermata.destroy()
        // Destroying the screen resets the port to 0 and removes the NSD registration.
        assertEquals(0, ServerHolder.porta)
        assertNull(nsd.getRegistrationListener(chiave))
        // A new screen is built so that @After still has one to destroy.
        schermata = Robolectric.buildActivity(ServerActivity::class.java).setup()
    }

    @Test
    fun leSchermateWebSonoServiteDagliAsset() {
        // The monitor home, the remote control and a room-code path all return the same HTML page.
        for (percorso in listOf("/", "/remote", "/ABC123")) {
            val r = get(percorso)
            assertEquals(200, r.statusCode())
            assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/html"))
            assertTrue(r.body().contains("<title>BraneTia</title>"))
        }
        // Il telecomando offre anche i ritmi senza polso che il server conosce.
        val telecomando = get("/remote").body()
        // Each pulseless rhythm must appear in the remote-control page followed by a colon.
        for (ritmo in Protocollo.SENZA_POLSO) assertTrue(ritmo, telecomando.contains("$ritmo:"))
    }

    @Test
    fun nellaStanzaComandaSoloIlTelecomando() {
        val monitor = Client("ABC123", "monitor")
        // The first state a new client receives is the initial one, with a sinus rhythm.
        assertEquals("sinus", monitor.attendi("state").getJSONObject("state").getString("rhythm"))
        monitor.attendi("peers") { it.getJSONObject("peers").getInt("monitor") == 1 }
        val stanze = JSONObject(get("/api/stanze").body()).getJSONArray("stanze")
        assertEquals("ABC123", stanze.getJSONObject(0).getString("codice"))

        val remoto = Client("ABC123", "remote")
        monitor.attendi("peers") { it.getJSONObject("peers").getInt("remote") == 1 }
        monitor.invia("""{"type":"set","patch":{"rhythm":"vf"}}""")
        // The ping/pong round trip makes sure the monitor's set has been handled before the remote
        // sends its own. Waiting for pong also discards any messages queued before it.
        monitor.invia("""{"type":"ping"}""")
        monitor.attendi("pong")
        remoto.invia("""{"type":"set","patch":{"rhythm":"afib","sys":90}}""")
        val s = monitor.attendi("state").getJSONObject("state")
        assertEquals("afib", s.getString("rhythm"))
        assertEquals(90, s.getInt("sys"))
        remoto.invia("""{"type":"silence"}""")
        assertEquals("silence", monitor.attendi("event").getString("name"))
        remoto.invia("""{"type":"reset"}""")
        // Reset brings the state back to the initial sinus rhythm.
        assertEquals("sinus", monitor.attendi("state").getJSONObject("state").getString("rhythm"))

        // A malformed room code, or a role other than monitor or remote, gets the connection
        // closed with code 1008.
        assertEquals(1008, Client("a-b", "monitor").chiuso.get(5, TimeUnit.SECONDS))
        assertEquals(1008, Client("ABC123", "spia").chiuso.get(5, TimeUnit.SECONDS))

        monitor.ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS)
        remoto.ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS)
        val fine = System.currentTimeMillis() + 5000
        // Rooms are dropped asynchronously after their last client leaves, so the map is polled
        // for up to 5 s.
        while (ServerHolder.stanze.isNotEmpty() && System.currentTimeMillis() < fine) Thread.sleep(50)
        assertTrue(ServerHolder.stanze.isEmpty())
    }

    @Test
    fun laNibpMisuraOFallisceSenzaPolso() {
        // Three rooms, each with its own remote, so the three measurements run in parallel.
        val normale = Client("NORMALE", "remote")
        val senzaPolso = Client("FV", "remote")
        val bassa = Client("BASSA", "remote")
        senzaPolso.invia("""{"type":"set","patch":{"rhythm":"vf"}}""")
        // A very low pressure of 35/20. This room's measurement is expected to fail even though
        // its rhythm has a pulse.
        bassa.invia("""{"type":"set","patch":{"sys":35,"dia":20}}""")
        senzaPolso.attendi("state") { it.getJSONObject("state").getString("rhythm") == "vf" }
        bassa.attendi("state") { it.getJSONObject("state").getInt("sys") == 35 }
        for (c in listOf(normale, senzaPolso, bassa)) {
            c.invia("""{"type":"nibp"}""")
            // Every measurement must first report measuring = true.
            c.attendi("state") { it.getJSONObject("state").getJSONObject("nibp").getBoolean("measuring") }
        }
        // Waits up to 12 s for the state in which the measurement has ended.
        fun lettura(c: Client) = c.attendi("state", 12) {
            !it.getJSONObject("state").getJSONObject("nibp").getBoolean("measuring")
        }.getJSONObject("state").getJSONObject("nibp")

        val n = lettura(normale)
        assertFalse(n.getBoolean("failed"))
        // The reading stays close to the set pressure: systolic 120±3 and diastolic 80±2.
        assertTrue(n.getInt("sys") in 117..123)
        assertTrue(n.getInt("dia") in 78..82)
        assertNotNull(n.get("at"))
        assertTrue(lettura(senzaPolso).getBoolean("failed"))
        assertTrue(lettura(bassa).getBoolean("failed"))

        // Una misura annullata durante l'attesa non resta "in corso".
        normale.invia("""{"type":"nibp"}""")
        normale.attendi("state") { it.getJSONObject("state").getJSONObject("nibp").getBoolean("measuring") }
        // annulla is called while the measurement is waiting. The next state must then show it no
        // longer in progress and not marked as failed.
        ServerHolder.stanze.getValue("NORMALE").annulla()
        assertFalse(lettura(normale).getBoolean("failed"))
    }
}
