/*
 * Starts the shared server when the screen is created, lists the URLs it answers on, and announces
 * it over NSD so the remote control can find it. When the screen is destroyed, it withdraws the
 * announcement and stops the server. onCreate must call ServerHolder.avvia before reading
 * ServerHolder.porta, because that port is the one shown and announced. The listener kept in
 * annuncio is the only handle onDestroy has for unregistering. It stays null if registration
 * threw, and then teardown only stops the server.
 */
package it.branetia

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * La schermata Server: avvia ServerHolder, mostra gli indirizzi su cui risponde
 * e si annuncia in rete (NSD, _branetia._tcp) perché il telecomando la trovi.
 * Chiudendola si ferma il server.
 */
class ServerActivity : Activity() {

    private var nsd: NsdManager? = null
    /**
     * Set only after registerService returns without throwing, so onDestroy unregisters only what
     * was actually registered.
     */
    private var annuncio: NsdManager.RegistrationListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Must run before the port is read on the next line, or the rows and the NSD announcement
        // would carry the port of a server not yet started.
        ServerHolder.avvia(this)
        val porta = ServerHolder.porta
        val ips = Rete.ipCandidati()

        val contenuto = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
            addView(riga("Server", 28f, "#3DFF6E").apply { typeface = Typeface.DEFAULT_BOLD })
            addView(riga("Apri sul monitor o sul telecomando:", 16f, "#FFD24A"))
            // One large row per candidate address, all on the same port. The first of these is
            // also the one announced at the end of onCreate.
            for (ip in ips) addView(riga("http://$ip:$porta", 22f, "#FFFFFF"))
            addView(riga("Schede di rete:", 15f, "#8A8F98"))
            // A smaller grey list with one row per network interface, so the user can pick the
            // address of the right network by hand.
            for ((scheda, ip) in Rete.ipv4PerScheda()) addView(riga("$scheda: http://$ip:$porta", 15f, "#8A8F98"))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#0A0D12"))
            addView(contenuto)
        })
        // Only the first candidate address goes into the announcement. ServerTest checks that it
        // equals the "ip" reported by /api/info.
        annuncia(ips[0], porta)
    }

    /**
     * Converts dp to pixels and truncates the result. For example, at density 2.0, dp(24) gives 48
     * and dp(10) gives 20.
     */
    private fun dp(x: Int): Int = (x * resources.displayMetrics.density).toInt()

    private fun riga(testo: String, dimensione: Float, colore: String) = TextView(this).apply {
        text = testo
        textSize = dimensione
        setTextColor(Color.parseColor(colore))
        setPadding(0, 0, 0, dp(10))
    }

    /** Annuncio NSD letto da Scoperta: l'attributo "ip" porta l'indirizzo da usare. */
    private fun annuncia(ip: String, porta: Int) {
        val info = NsdServiceInfo().apply {
            // The name includes the device model. ServerTest rebuilds this same name and type to
            // look up the registration.
            serviceName = "Monitor ${Build.MODEL}"
            serviceType = "_branetia._tcp"
            port = porta
            // The address travels as a TXT attribute, so the finder gets the exact IP the server
            // chose.
            setAttribute("ip", ip)
        }
        // Every callback is empty, so the outcome of registration is never reported or acted on.
        val l = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {}
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
        }
        try {
            nsd = getSystemService(NsdManager::class.java)
            nsd?.registerService(info, NsdManager.PROTOCOL_DNS_SD, l)
            annuncio = l
        } catch (_: Exception) {
            // senza NSD il server resta raggiungibile dagli indirizzi mostrati
        }
    }

    override fun onDestroy() {
        // Unregistering errors are swallowed so that ServerHolder.ferma always runs after it.
        annuncio?.let { try { nsd?.unregisterService(it) } catch (_: Exception) {} }
        annuncio = null
        ServerHolder.ferma()
        super.onDestroy()
    }
}
