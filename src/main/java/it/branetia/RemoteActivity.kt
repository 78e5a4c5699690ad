/*
 * Shows a monitor's remote-control page in a WebView, or a native panel for picking a monitor when
 * no page is shown. At start it reopens the last saved URL. Otherwise it shows the panel, where
 * Scoperta's callbacks add and remove entries in the shared map trovati and rebuild the button
 * list. While the flag automatico is on, a single known monitor is opened after 1.5 seconds; a
 * choice made by the user turns the flag off. QR results and typed text are routed so that Wi-Fi
 * codes go to UnisciWifi and addresses go to apriUrl.
 */
package it.branetia

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.google.zxing.integration.android.IntentIntegrator

/**
 * Apre il telecomando del monitor.
 *
 * Cerca i monitor accesi sulla rete e, se ce n'è uno solo, si collega da sola;
 * altrimenti mostra i monitor trovati e propone il QR e l'indirizzo a mano.
 * L'ultimo indirizzo usato viene ricordato e riaperto all'avvio.
 */
class RemoteActivity : Activity() {

    /**
     * Runs on the main looper, so the delayed scattoAutomatico runs on the UI thread and can be
     * cancelled with removeCallbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by monitor name, and kept in insertion order so buttons appear in discovery order; a
     * repeated name replaces its entry in place.
     */
    private val trovati = linkedMapOf<String, MonitorTrovato>()
    /**
     * When true, scattoAutomatico may connect. mostraPannello sets it from riprova, and every
     * explicit user choice clears it.
     */
    private var automatico = true

    private lateinit var web: WebView
    private lateinit var pannello: ScrollView
    private lateinit var messaggio: TextView
    private lateinit var elenco: LinearLayout
    private lateinit var manuale: LinearLayout
    private lateinit var campo: EditText
    private lateinit var scoperta: Scoperta
    private lateinit var unisci: UnisciWifi

    /**
     * Holds only the key "url", the last opened address, which onCreate reads back.
     */
    private val prefs by lazy { getSharedPreferences("branetia", MODE_PRIVATE) }
    private val densita by lazy { resources.displayMetrics.density }
    /**
     * With density 2.0, dp(12) gives 24 pixels; toInt truncates any fraction.
     */
    private fun dp(x: Int): Int = (x * densita).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Starts hidden; apriUrl and mostraPannello swap web and pannello so that only one of them
        // is visible.
        web = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#0A0D12"))
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            visibility = View.GONE
            webViewClient = object : WebViewClient() {
                override fun onReceivedError(
                    v: WebView, r: WebResourceRequest, e: WebResourceError,
                ) {
                    // Only a failed page load brings back the panel; failed sub-resources are
                    // ignored. Because apriUrl sets urlCorrente before loading, riprova is
                    // normally true here, which re-enables the automatic connection.
                    if (r.isForMainFrame) {
                        mostraPannello(
                            "Non riesco a raggiungere il monitor.\n" +
                                "Controlla che sia acceso e che questo dispositivo sia " +
                                "sulla stessa rete Wi-Fi.",
                            riprova = urlCorrente != null,
                        )
                    }
                }
            }
        }

        costruisciPannello()

        val layout = FrameLayout(this)
        layout.addView(pannello)
        // Added after pannello, so it is drawn above it in the FrameLayout.
        layout.addView(web)
        setContentView(layout)

        scoperta = Scoperta(
            this,
            { monitorTrovato(it) },
            { monitorPerso(it) },
        )
        // A Wi-Fi join that succeeds hands back a URL, which is opened with the automatic
        // connection off; a failure message goes to the panel.
        unisci = UnisciWifi(
            this,
            { url -> automatico = false; apriUrl(url) },
            { mostraPannello(it) },
        )

        // A saved URL is opened directly with no discovery list. Otherwise the panel opens with
        // riprova on, so a lone monitor is joined by itself.
        val salvato = prefs.getString("url", null)
        if (salvato != null) apriUrl(salvato) else mostraPannello(
            "Cerco i monitor accesi sulla rete…", riprova = true,
        )
    }

    private fun bottone(testo: String, colore: Int, azione: () -> Unit) = Button(this).apply {
        text = testo
        isAllCaps = false
        textSize = 17f
        setTextColor(Color.WHITE)
        background = GradientDrawable().apply {
            setColor(colore)
            cornerRadius = dp(12).toFloat()
        }
        setOnClickListener { azione() }
    }

    private fun costruisciPannello() {
        messaggio = TextView(this).apply {
            textSize = 16f
            setTextColor(Color.parseColor("#FFD24A"))
            setPadding(0, 0, 0, dp(12))
        }

        elenco = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        campo = EditText(this).apply {
            hint = "Indirizzo del monitor (es. 192.168.1.9:8000)"
            setHintTextColor(Color.GRAY)
            setTextColor(Color.WHITE)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = EditorInfo.IME_ACTION_GO
            // Any editor action, such as the Go key, submits the field; returning true consumes
            // the event.
            setOnEditorActionListener { _, _, _ -> collegaManuale(); true }
        }
        manuale = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            addView(campo)
            addView(
                bottone("Collegati", Color.parseColor("#2A3140")) { collegaManuale() },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)).apply { topMargin = dp(8) },
            )
        }

        // This is a lambda because each button needs its own LayoutParams instance.
        val riga = { LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(64)).apply { topMargin = dp(10) } }

        val contenuto = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(40), dp(24), dp(24))

            addView(TextView(context).apply {
                text = "Telecomando"
                textSize = 28f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.parseColor("#3DFF6E"))
                setPadding(0, 0, 0, dp(12))
            })
            addView(messaggio)
            addView(elenco)
            addView(
                bottone("Inquadra il QR del monitor", Color.parseColor("#1F4E8C")) { leggiQr() },
                riga(),
            )
            addView(TextView(context).apply {
                text = "Scrivi l'indirizzo a mano"
                textSize = 15f
                setTextColor(Color.parseColor("#8A8F98"))
                setPadding(0, dp(18), 0, dp(10))
                // Tapping the label toggles the manual-address section between shown and hidden.
                setOnClickListener {
                    manuale.visibility =
                        if (manuale.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                }
            })
            addView(manuale)
        }

        pannello = ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#0A0D12"))
            addView(contenuto)
        }
    }

    private fun monitorTrovato(m: MonitorTrovato) {
        trovati[m.nome] = m
        ridisegnaElenco()
        // The pending auto-connect is cancelled first and re-posted only when exactly one monitor
        // is known. For example, if a second monitor arrives 1 second after the first, the
        // connection is cancelled and the user must choose.
        handler.removeCallbacks(scattoAutomatico)
        if (automatico && trovati.size == 1) handler.postDelayed(scattoAutomatico, 1500)
    }

    /**
     * The pending auto-connect is not cancelled here, but scattoAutomatico rechecks the count when
     * it runs.
     */
    private fun monitorPerso(nome: String) {
        trovati.remove(nome)
        ridisegnaElenco()
    }

    private fun ridisegnaElenco() {
        elenco.removeAllViews()
        // With no monitors the list is emptied, but messaggio keeps its previous text.
        if (trovati.isEmpty()) return
        messaggio.text = if (trovati.size == 1)
            "Ho trovato un monitor:" else "Ho trovato più monitor: scegli il tuo."
        for (m in trovati.values) {
            elenco.addView(
                bottone("${m.nome}\n${m.indirizzo}", Color.parseColor("#1F6B3A")) {
                    automatico = false
                    collegaMonitor(m)
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(72)).apply { bottomMargin = dp(10) },
            )
        }
    }

    /**
     * Flag, panel visibility and count are checked again at run time because they may change
     * during the delay. singleOrNull gives null for zero or several monitors.
     */
    private val scattoAutomatico = Runnable {
        if (automatico && pannello.visibility == View.VISIBLE) trovati.values.singleOrNull()
            ?.let { collegaMonitor(it) }
    }

    private fun collegaMonitor(m: MonitorTrovato) {
        apriUrl("http://${m.indirizzo}/remote")
    }

    private fun collegaManuale() {
        val scritto = campo.text.toString()
        // Se hanno incollato un QR del Wi-Fi, va gestito e non preso per un indirizzo.
        if (QrWifi.leggi(scritto) != null) {
            gestisciTesto(scritto); return
        }
        val url = Collegamento.urlDaIndirizzo(scritto)
        // mostraPannello's default riprova of false also turns off the automatic connection.
        if (url == null) mostraPannello("Scrivi l'indirizzo che compare sul monitor.")
        else {
            automatico = false; apriUrl(url)
        }
    }

    /**
     * Read by the WebView error handler to decide whether the panel keeps retrying.
     */
    private var urlCorrente: String? = null

    private fun apriUrl(url: String) {
        // Cancelling the auto-connect stops it from firing over the opened page. The URL is saved
        // before it loads, so even an unreachable address is reopened at the next start.
        handler.removeCallbacks(scattoAutomatico)
        urlCorrente = url
        prefs.edit().putString("url", url).apply()
        pannello.visibility = View.GONE
        web.visibility = View.VISIBLE
        web.loadUrl(url)
    }

    private fun mostraPannello(testo: String, riprova: Boolean = false) {
        // Il collegamento automatico resta attivo solo se richiesto esplicitamente.
        automatico = riprova
        messaggio.text = testo
        web.visibility = View.GONE
        pannello.visibility = View.VISIBLE
        ridisegnaElenco()
        // Re-posts the auto-connect when the panel is shown with retry on and one monitor is
        // already known.
        if (riprova && trovati.size == 1) {
            handler.postDelayed(scattoAutomatico, 1500)
        }
    }

    private fun leggiQr() {
        IntentIntegrator(this)
            .setBeepEnabled(false)
            .setOrientationLocked(false)
            .setPrompt("Inquadra il QR che compare sul monitor")
            .initiateScan()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A null result means the request did not come from the scanner, so it goes to super. Null
        // contents, as from a cancelled scan, end silently.
        val r = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (r == null) {
            super.onActivityResult(requestCode, resultCode, data); return
        }
        gestisciTesto(r.contents ?: return)
    }

    private fun gestisciTesto(testo: String) {
        // Both parses are tried, and the order of the when branches gives a Wi-Fi code priority
        // over a URL.
        val wifi = QrWifi.leggi(testo)
        val url = Collegamento.urlDaQr(testo)
        when {
            wifi != null -> {
                automatico = false; unisci.avvia(wifi)
            }
            url != null -> {
                automatico = false; apriUrl(url)
            }
            else -> mostraPannello(
                "Questo QR non è di un monitor BraneTia. " +
                    "Inquadra quello che compare sul monitor.",
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Discovery restarts on every resume, so monitors are found again after returning to the
        // app.
        scoperta.avvia()
    }

    override fun onPause() {
        scoperta.ferma()
        // Forgetting the monitors, with their buttons, and the pending auto-connect on pause stops
        // a stale entry from being opened after resume.
        trovati.clear()
        ridisegnaElenco()
        handler.removeCallbacks(scattoAutomatico)
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when {
            // Back from the page returns to the panel with the automatic connection off; back from
            // the panel closes the activity.
            web.visibility == View.VISIBLE -> mostraPannello("Scegli un altro monitor, se serve.")
            else -> finish()
        }
    }

    override fun onDestroy() {
        // Passing null drops every pending callback and message, so no scattoAutomatico runs after
        // the WebView is destroyed.
        handler.removeCallbacksAndMessages(null)
        unisci.ferma()
        web.destroy()
        super.onDestroy()
    }
}
