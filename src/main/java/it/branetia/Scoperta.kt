/*
 * Discovers _branetia._tcp services through NsdManager and reports each resolved one as a
 * MonitorTrovato carrying "ip:port". Lost services are reported by their cleaned name. avvia
 * starts discovery once, and found services are queued. prossimo resolves the queued services one
 * at a time, and each resolve callback clears the busy flag and pulls the next entry. Queue and
 * flag updates from callbacks are posted to the main looper, so they run on one thread. ferma
 * stops discovery and empties the queue.
 */
package it.branetia

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address

/**
 * Scopre i server BraneTia in rete locale (mDNS/NSD, tipo _branetia._tcp).
 * Ogni trovato viene notificato con il suo indirizzo ip:porta.
 */
class Scoperta(
    private val ctx: Context,
    private val trovato: (MonitorTrovato) -> Unit,
    private val perso: (nome: String) -> Unit,
) {
    /**
     * Null when the system service is unavailable; avvia then does nothing.
     */
    private val nsd: NsdManager? = ctx.getSystemService(NsdManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null while discovery is running or requested; this guards avvia against starting twice
     * and ferma against stopping twice.
     */
    private var discovery: NsdManager.DiscoveryListener? = null

    // I servizi trovati si risolvono uno alla volta, in ordine di arrivo.
    private val coda = ArrayDeque<NsdServiceInfo>()
    /**
     * True while a resolveService call is outstanding.
     */
    private var risolvendo = false

    fun avvia() {
        if (discovery != null || nsd == null) return
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                // Posting here keeps coda and risolvendo confined to the main thread.
                mainHandler.post { coda.addLast(info); prossimo() }
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                mainHandler.post { perso(pulisci(info.serviceName)) }
            }
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // Clearing the listener lets a later avvia try again.
                discovery = null
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        // Stored before discoverServices so the field is set when callbacks arrive; it is reset if
        // the call throws.
        discovery = listener
        try {
            nsd.discoverServices("_branetia._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (_: Exception) {
            discovery = null
        }
    }

    fun ferma() {
        val l = discovery ?: return
        discovery = null
        coda.clear()
        // Resetting the flag lets the next avvia begin resolving immediately.
        risolvendo = false
        try {
            nsd?.stopServiceDiscovery(l)
        } catch (_: Exception) {
        }
    }

    /** Risolve il prossimo servizio in coda, se non ce n'è già uno in corso. */
    private fun prossimo() {
        // Only one resolve runs at a time; further services wait in coda.
        if (risolvendo) return
        // The callbacks act only while this same discovery runs, so a stopped one reports nothing.
        val l = discovery ?: return
        val info = coda.removeFirstOrNull() ?: return
        risolvendo = true
        try {
            nsd?.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    // A failed service is skipped and the queue moves on.
                    mainHandler.post { if (discovery === l) { risolvendo = false; prossimo() } }
                }
                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    mainHandler.post { if (discovery === l) { risolvendo = false; elabora(serviceInfo); prossimo() } }
                }
            })
        } catch (_: Exception) {
            // The failed service is dropped; the queue resumes at the next onServiceFound.
            risolvendo = false
        }
    }

    private fun elabora(r: NsdServiceInfo) {
        val annunciato = r.attributes["ip"]?.let { String(it, Charsets.UTF_8) }
        val host = (r.host as? Inet4Address)?.hostAddress
        // With neither an attribute nor an IPv4 host, nothing is reported.
        val ip = annunciato ?: host ?: return
        val porta = r.port
        // A non-positive port is not reported.
        if (porta <= 0) return
        trovato(
            MonitorTrovato(
                pulisci(r.serviceName),
                "$ip:$porta",
            )
        )
    }

    /** NsdManager lascia gli escape DNS nei nomi: "\032" per lo spazio e "\." per il punto. */
    private fun pulisci(n: String): String = n.replace("\\032", " ").replace("\\.", ".")
}
