/*
 * Robolectric tests for RemoteActivity, covering the four ways of reaching a monitor: NSD
 * discovery, a typed address, a scanned QR, and a Wi-Fi QR followed by probing the gateway. Each
 * test starts from an activity built in the field initializer. @After destroys it and stops
 * ServerHolder in case a test started it. The helpers flatten the view tree to find visible texts,
 * buttons and the single WebView. aperto treats a visible WebView as "page open" and returns its
 * last URL; otherwise it returns null, meaning the panel is showing. NSD, activity results and
 * connectivity are driven through Robolectric shadows.
 */
package it.branetia

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.RouteInfo
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.net.InetAddress
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A var so a test can destroy and rebuild the activity to check what it remembers across
     * restarts.
     */
    private var remoto = Robolectric.buildActivity(RemoteActivity::class.java).setup()
    private val attivita get() = remoto.get()

    @After
    fun chiudi() {
        remoto.pause().destroy()
        ServerHolder.ferma()
    }

    /**
     * Runs main-looper tasks due within the given number of milliseconds. With 0, only tasks
     * already due run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun viste(v: View = attivita.window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { viste(v.getChildAt(it)) } else emptyList()

    private fun testi() = viste().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
    /**
     * first throws if no button has exactly this text, so calling it alone works as an assertion.
     */
    private fun bottone(testo: String) = viste().first { it is Button && it.text.toString() == testo } as Button
    private val web get() = viste().first { it is WebView } as WebView
    /**
     * Returns null while the WebView is hidden, even if it loaded a page earlier.
     */
    private fun aperto(): String? = if (web.visibility == View.VISIBLE) shadowOf(web).lastLoadedUrl else null

    private fun scrivi(testo: String) {
        // The manual-entry field is opened first by tapping its label. Only then is the EditText
        // filled and "Collegati" tapped.
        viste().first { it is TextView && it.text.toString() == "Scrivi l'indirizzo a mano" }.performClick()
        (viste().first { it is EditText } as EditText).setText(testo)
        bottone("Collegati").performClick()
        idle()
    }

    /** Tocca "Inquadra il QR" e risponde al posto dello scanner con il testo letto. */
    private fun inquadra(testo: String) {
        bottone("Inquadra il QR del monitor").performClick()
        // The scan is started for a result. The test answers in the scanner's place with RESULT_OK
        // and the SCAN_RESULT extra.
        val scanner = shadowOf(attivita).nextStartedActivityForResult
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.intent.component?.className)
        shadowOf(attivita).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", testo))
        idle()
    }

    @Test
    fun iMonitorTrovatiInReteSiElencanoESeUnoSoloSiApre() {
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // The activity must already have started exactly one discovery for this type; the trailing
        // dot is part of the key.
        val ricerca = nsd.getDiscoveryListeners("_branetia._tcp.")!!.single()
        fun trova(nome: String, ip: String) {
            val info = NsdServiceInfo().apply { serviceName = nome; serviceType = "_branetia._tcp." }
            ricerca.onServiceFound(info)
            idle()
            // The resolve listener exists only after onServiceFound, which is why the looper runs
            // in between.
            nsd.getResolveListeners(info)!!.single().onServiceResolved(
                NsdServiceInfo().apply { serviceName = nome; port = 8000; setAttribute("ip", ip) },
            )
            idle()
        }
        trova("Sala\\0321", "192.168.1.9")
        // The escaped service name is listed as "Sala 1", with the address and port on a second
        // line of the same entry.
        assertTrue(testi().toString(), "Sala 1\n192.168.1.9:8000" in testi())
        ricerca.onServiceLost(NsdServiceInfo().apply { serviceName = "Sala\\0321" })
        // After the loss and 1.5 s, the entry is gone and nothing has opened, because no monitor
        // was ever alone on the list long enough.
        idle(1500)
        assertTrue("Sala 1\n192.168.1.9:8000" !in testi())
        assertEquals(null, aperto())

        trova("Sala 2", "192.168.1.20")
        bottone("Sala 2\n192.168.1.20:8000")
        // With a single monitor found, 1.5 s is enough for it to open on its own at its /remote
        // URL.
        idle(1500)
        assertEquals("http://192.168.1.20:8000/remote", aperto())
    }

    @Test
    fun lIndirizzoScrittoSiApreSiRicordaEIlVuotoRichiede() {
        // Blank input opens nothing and shows a prompt instead.
        scrivi("  ")
        assertTrue("Scrivi l'indirizzo che compare sul monitor." in testi())
        scrivi("192.168.1.9:8000")
        assertEquals("http://192.168.1.9:8000/remote", aperto())

        // Indietro torna al pannello; alla riapertura si riapre l'ultimo indirizzo.
        attivita.onBackPressed()
        // Back from the page shows the panel with a different hint.
        assertTrue("Scegli un altro monitor, se serve." in testi())
        remoto.pause().destroy()
        remoto = Robolectric.buildActivity(RemoteActivity::class.java).setup()
        // A brand-new activity reopens the last address without any input.
        assertEquals("http://192.168.1.9:8000/remote", aperto())

        // Una pagina che non si carica riporta al pannello con il suo messaggio.
        shadowOf(web).webViewClient.onReceivedError(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://192.168.1.9:8000/remote")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "rifiutato"
        })
        // A failed main-frame load hides the page and shows a message beginning with "Non riesco a
        // raggiungere il monitor.".
        assertEquals(null, aperto())
        assertTrue(testi().any { it.startsWith("Non riesco a raggiungere il monitor.") })
    }

    @Test
    fun ilQrApreIlMonitorOSiRifiuta() {
        inquadra("Ciao a tutti")
        // Text that is neither a monitor URL nor a Wi-Fi QR is refused with a message.
        assertTrue(testi().any { it.startsWith("Questo QR non è di un monitor BraneTia.") })
        inquadra("http://192.168.1.9:8000/remote")
        assertEquals("http://192.168.1.9:8000/remote", aperto())
    }

    @Test
    fun ilWifiScrittoOInquadratoUnisceAllaReteETrovaIlMonitorAlGateway() {
        scrivi("WIFI:T:WEP;S:Sala;P:vecchia;;")
        // Typed text goes through the Wi-Fi parser too. A WEP network is refused, with the type
        // shown in brackets.
        assertTrue("La rete usa una protezione non supportata (WEP)." in testi())

        // The real server is started on port 8000, so probing the gateway address at that port
        // will find it.
        ServerHolder.avvia(app)
        assertEquals(8000, ServerHolder.porta)
        inquadra("WIFI:S:Sala;T:WPA;P:segreto;;")
        assertTrue(testi().any { it.startsWith("Android ti chiede di confermare il collegamento alla rete «Sala»") })
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // La rete Wi-Fi del telefono: qui le connessioni passano dalla rete di questa macchina.
        val rete = object : Network(7) {
            // A Network whose connections go through the host machine's own stack, so probes reach
            // the local server.
            override fun openConnection(url: URL) = url.openConnection()
        }
        cm.setLinkProperties(rete, LinkProperties().apply {
            addLinkAddress(LinkAddress("127.0.0.2/8"))
            addRoute(RouteInfo(null as LinkAddress?, InetAddress.getByName("127.0.0.1"), null))
        })
        // The activity must have registered exactly one network callback. Calling onAvailable
        // plays the moment the phone joins the Wi-Fi network.
        cm.networkCallbacks.single().onAvailable(rete)
        val fine = System.currentTimeMillis() + 10000
        // Polls for up to 10 s, sleeping in real time for off-thread network work and running the
        // main looper after each pause.
        while (aperto() == null && System.currentTimeMillis() < fine) { Thread.sleep(100); idle() }
        assertEquals("http://127.0.0.1:8000/remote", aperto())
    }
}
