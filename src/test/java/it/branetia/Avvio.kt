/*
 * Two manual launchers that run the app's screens under Robolectric and print what they show.
 * stampa walks the view tree from the window's decor view and prints a line for each visible page,
 * field or text. The server launcher sets up ServerActivity, prints it, then sleeps forever so the
 * server keeps answering. The remote-control launcher sets up RemoteActivity, lets two seconds of
 * main-looper time pass, prints the screen, then pauses and destroys it.
 */
package it.branetia

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Gli avvii dell'app sotto Robolectric, che qui fa da telefono (vedi README):
 * non fanno parte dei test, si lanciano con mvn test -Dtest=Avvio#server o Avvio#telecomando.
 */
@RunWith(RobolectricTestRunner::class)
class Avvio {

    /** Stampa quello che la schermata mostra. */
    private fun stampa(v: View) {
        // Branch order matters. EditText is a TextView and WebView is a ViewGroup, so each is
        // tested before its parent type. A hidden view prints nothing, and neither do its
        // children.
        when {
            !v.isShown -> {}
            v is WebView -> println("[pagina] ${shadowOf(v).lastLoadedUrl}")
            v is EditText -> println("[campo] ${v.hint}")
            v is TextView -> println(v.text)
            v is ViewGroup -> for (i in 0 until v.childCount) stampa(v.getChildAt(i))
        }
    }

    private fun mostra(a: Activity) {
        println("---- ${a.javaClass.simpleName} ----")
        stampa(a.window.decorView)
        println("----")
    }

    @Test
    fun server() {
        val schermata = Robolectric.buildActivity(ServerActivity::class.java).setup()
        mostra(schermata.get())
        println("Il server risponde sulla porta ${ServerHolder.porta} finché non lo fermi (Ctrl+C).")
        // Never returns. The test keeps the JVM, and so the server, alive until the process is
        // killed.
        while (true) Thread.sleep(1000)
    }

    @Test
    fun telecomando() {
        val schermata = Robolectric.buildActivity(RemoteActivity::class.java).setup()
        // Advances the main looper by two seconds so delayed UI work has run before the screen is
        // printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        mostra(schermata.get())
        schermata.pause().destroy()
    }
}
