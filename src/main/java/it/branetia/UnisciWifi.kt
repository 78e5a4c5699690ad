/*
 * Joins the Wi-Fi network described by a DatiWifi through a WifiNetworkSpecifier request, which
 * Android asks the user to confirm. Progress and errors go to avviso and success goes to pronto.
 * Both are posted on the main-looper handler. Once the network is available, the process is bound
 * to it, and a background thread finds the IPv4 gateway. The thread then polls port 8000 there
 * until /api/info answers 200 or ten attempts pass. ferma undoes the request and the binding, and
 * avvia calls it first, so only one request is registered at a time.
 */
package it.branetia

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL

/**
 * Si unisce da solo alla rete del monitor. Android (10+) consente a
 * un'app di collegarsi a una rete Wi-Fi indicandone l'SSID e chiedendo
 * all'utente di confermare. Dopo il collegamento cerca il monitor
 * all'indirizzo del gateway e lo verifica con /api/info; se risponde
 * apre il telecomando.
 */
class UnisciWifi(
    ctx: Context,
    private val pronto: (String) -> Unit,
    private val avviso: (String) -> Unit,
) {
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)
    /**
     * Main-thread handler: requestNetwork delivers the callbacks here, and every message to pronto
     * or avviso is posted through it.
     */
    private val h = Handler(Looper.getMainLooper())
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun avvia(d: DatiWifi) {
        // WifiNetworkSpecifier exists only from API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            avviso("Questo telefono è troppo vecchio per collegarsi da solo: apri le impostazioni Wi-Fi e collegati alla rete «${d.ssid}».")
            return
        }
        if (d.tipo == "WEP") {
            avviso("La rete usa una protezione non supportata (WEP).")
            return
        }
        ferma()
        val builder = WifiNetworkSpecifier.Builder().setSsid(d.ssid)
        val pw = d.password
        if (pw != null) {
            // SAE or WPA3 use the WPA3 passphrase, and any other type uses WPA2; with no password
            // the specifier describes an open network.
            if (d.tipo == "SAE" || d.tipo == "WPA3") builder.setWpa3Passphrase(pw)
            else builder.setWpa2Passphrase(pw)
        }
        val spec = builder.build()
        // Dropping the INTERNET capability lets a network with no internet access, such as the
        // monitor's own, still match the request.
        val richiesta = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(spec)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(n: Network) {
                // After binding, all of the app's sockets use this network instead of the default
                // one.
                cm.bindProcessToNetwork(n) // il traffico dell'app passa da qui
                h.post { avviso("Collegato alla rete «${d.ssid}». Cerco il monitor…") }
                // Callbacks run on the main looper, so the HTTP probing is moved to its own
                // thread.
                cercaMonitor(n)
            }
            override fun onUnavailable() {
                h.post { avviso("Collegamento alla rete «${d.ssid}» non riuscito o rifiutato. Riprova.") }
            }
            override fun onLost(n: Network) {
                cm.bindProcessToNetwork(null)
                h.post { avviso("Rete persa. Inquadra di nuovo il QR del monitor.") }
            }
        }
        callback = cb
        try {
            // The 40000 ms timeout makes onUnavailable fire if the user does not confirm or the
            // network is not found in time.
            cm.requestNetwork(richiesta, cb, h, 40000)
        } catch (e: Exception) {
            avviso("Non riesco a collegarmi alla rete: ${e.message}")
            return
        }
        h.post {
            avviso("Android ti chiede di confermare il collegamento alla rete «${d.ssid}»: conferma.")
        }
    }

    /** Primo gateway IPv4 della rete, dove si cerca il monitor. */
    private fun gateway(n: Network): String? {
        // Returns null when the network no longer has link properties.
        val lp = cm.getLinkProperties(n) ?: return null
        // Takes the first route whose gateway is IPv4 and not the any-local address, since such
        // routes carry no real gateway.
        return lp.routes
            ?.firstOrNull { it.gateway is Inet4Address && !it.gateway.isAnyLocalAddress }
            ?.gateway?.hostAddress
    }

    private fun cercaMonitor(n: Network) {
        Thread {
            val gw = gateway(n)
            if (gw == null) {
                h.post { avviso("Collegato, ma non trovo il monitor. Inquadra il secondo QR che compare sul monitor.") }
                return@Thread
            }
            // Each attempt can take up to 1.5 s to connect, 1.5 s to read and 0.7 s of pause, so
            // the whole search ends within about 37 s.
            repeat(10) {
                try {
                    // openConnection on the Network routes this request through it, whatever the
                    // process binding is.
                    val c = n.openConnection(URL("http://$gw:${ServerHolder.PORTA_PREFERITA}/api/info")) as HttpURLConnection
                    c.connectTimeout = 1500
                    c.readTimeout = 1500
                    val ok = try { c.responseCode == 200 } finally { c.disconnect() }
                    if (ok) {
                        h.post { pronto("http://$gw:${ServerHolder.PORTA_PREFERITA}/remote") }
                        return@Thread
                    }
                } catch (_: Exception) {
                    // il servizio potrebbe non essere ancora pronto: riprovo
                }
                // An interrupt ends the search without any message.
                try { Thread.sleep(700) } catch (_: InterruptedException) { return@Thread }
            }
            h.post { avviso("Collegato alla rete, ma il monitor non risponde. Inquadra il secondo QR che compare sul monitor.") }
        }.start()
    }

    fun ferma() {
        // Errors from unregistering are ignored, so ferma can be called before any request or more
        // than once.
        callback?.let { try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {} }
        callback = null
        // Restores the default network for the app's traffic.
        try { cm.bindProcessToNetwork(null) } catch (_: Exception) {}
    }
}
