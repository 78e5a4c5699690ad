/*
 * Keeps the room state as one JSON snapshot and sends it to every connected websocket session,
 * each tagged with a role. Every change (a patch, a reset or an NIBP step) edits the snapshot
 * under the lock and then sends the full "state" message to all sessions. Sending happens inside
 * the lock too, so every session gets the snapshots in the order they were made. The NIBP
 * measurement runs as a single coroutine in the given scope: it marks the reading as measuring,
 * waits 8 seconds, then writes a result or a failure; cancelled while waiting, it clears the
 * measuring mark.
 */
package it.branetia

import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Lo stato della stanza sul server: i client (monitor e remoto) si
 * allineano a quello che lui trasmette. Il server conserva lo snapshot
 * dello stato e simula da solo la misurazione NIBP.
 */
class Stanza(private val scope: CoroutineScope) {

    /**
     * Roles are the strings "monitor" and "remote", the two values counted by peers().
     */
    val client = ConcurrentHashMap<DefaultWebSocketSession, String>() // sessione -> ruolo
    private val blocco = Any()
    private var stato: JSONObject = Protocollo.statoIniziale()
    private var nibp: Job? = null

    fun peers(): JSONObject = JSONObject()
        .put("monitor", client.values.count { it == "monitor" })
        .put("remote", client.values.count { it == "remote" })

    fun nMonitor(): Int = client.values.count { it == "monitor" }

    /** Invio non bloccante: se il messaggio non può essere accodato
     *  (canale pieno o chiuso) il client viene tolto dall'elenco. */
    fun invia(ws: DefaultWebSocketSession, msg: String) {
        // trySend never suspends, so one slow client cannot stall a broadcast; a failed send drops
        // the session, and the next peers count no longer includes it.
        if (ws.outgoing.trySend(Frame.Text(msg)).isFailure) client.remove(ws)
    }

    private fun inviaTutti(msg: String) {
        // Loops over a copy of the keys because invia can remove entries while the loop runs.
        for (ws in client.keys.toList()) invia(ws, msg)
    }

    /**
     * The text is built inside the lock so that a concurrent patch cannot change the snapshot
     * halfway through serialization.
     */
    private fun msgStato(): String =
        synchronized(blocco) { """{"type":"state","state":$stato}""" }

    fun inviaStato(ws: DefaultWebSocketSession) = invia(ws, msgStato())

    fun inviaStato() = inviaTutti(msgStato())

    fun inviaPeers() =
        inviaTutti("""{"type":"peers","peers":${peers()}}""")

    fun silenzio() = inviaTutti("""{"type":"event","name":"silence"}""")

    /** Aggiorna lo stato e avvisa tutti. */
    fun imposta(patch: JSONObject) {
        synchronized(blocco) { Protocollo.applicaPatch(stato, patch); inviaStato() }
    }

    fun azzera() {
        // Replaces the whole object; msgStato reads the field under the same lock.
        synchronized(blocco) { stato = Protocollo.statoIniziale(); inviaStato() }
    }

    fun avviaNibp() {
        // Allows only one measurement at a time; a request made while one is running is ignored.
        synchronized(blocco) {
            if (nibp?.isActive == true) return
            nibp = scope.launch { misuraNibp() }
        }
    }

    fun annulla() {
        nibp?.cancel()
    }

    /**
     * Missing values become JSONObject.NULL, so the keys are still present, with null values, in
     * the sent JSON.
     */
    private fun nibpObj(sys: Int?, dia: Int?, misura: Boolean, fallita: Boolean, at: Double?): JSONObject =
        JSONObject()
            .put("sys", sys ?: JSONObject.NULL)
            .put("dia", dia ?: JSONObject.NULL)
            .put("measuring", misura)
            .put("failed", fallita)
            .put("at", at ?: JSONObject.NULL)

    private suspend fun misuraNibp() {
        // First step: clients see measuring=true with no values during the 8-second wait.
        synchronized(blocco) { stato.put("nibp", nibpObj(null, null, true, false, null)); inviaStato() }
        try {
            delay(8000)
        } catch (e: CancellationException) {
            synchronized(blocco) { stato.put("nibp", nibpObj(null, null, false, false, null)); inviaStato() }
            throw e
        }
        synchronized(blocco) {
            // Seconds since the epoch, with milliseconds as the fractional part.
            val at = System.currentTimeMillis() / 1000.0
            val ritmo = stato.getString("rhythm")
            val sysBase = stato.getInt("sys")
            val diaBase = stato.getInt("dia")
            // The reading fails, with no values, when the rhythm is pulseless or the base systolic
            // is below 40.
            val nuovo: JSONObject = if (ritmo in Protocollo.SENZA_POLSO) {
                nibpObj(null, null, false, true, at) // ritmo senza polso
            } else if (sysBase < 40) {
                nibpObj(null, null, false, true, at) // pressione troppo bassa
            } else {
                // nextInt excludes its upper bound, so the offsets are -3..3 here and -2..2 below;
                // for example, 120/80 gives 117..123 and 78..82.
                val sys = sysBase + Random.nextInt(-3, 4)            // +/-3
                var dia = diaBase + Random.nextInt(-2, 3)            // +/-2
                // Keeps diastolic at least 10 below systolic; for example, bases 45/40 can give
                // sys 42 and dia 41, which becomes min(41, 32) = 32.
                dia = minOf(dia, sys - 10)
                // Applied last, so a very low base (dia 5 gives 3..7) is raised to 10.
                dia = maxOf(dia, 10)
                nibpObj(sys, dia, false, false, at)
            }
            stato.put("nibp", nuovo)
            inviaStato()
        }
    }
}
