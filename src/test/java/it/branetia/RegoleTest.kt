/*
 * Plain unit tests for the two parsers, QrWifi.leggi and the two Collegamento functions, run
 * without any Android screen.
 */
package it.branetia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RegoleTest {

    @Test
    fun qrWifi() {
        // The Kotlin literal gives the text S:Sala\;1\\x. The escaped ';' stays inside the SSID
        // and '\\' collapses to '\', giving "Sala;1\x". In P, the escaped ':', ',' and '"' are
        // kept as plain characters.
        assertEquals(
            DatiWifi("Sala;1\\x", "a:b,c\"d", "WPA"),
            QrWifi.leggi("WIFI:S:Sala\\;1\\\\x;T:WPA;P:a\\:b\\,c\\\"d;;"),
        )
        // The type is uppercased to NOPASS, so the password is dropped even though a P field is
        // present.
        assertEquals(DatiWifi("Aperta", null, "NOPASS"), QrWifi.leggi("WIFI:T:nopass;S:Aperta;P:ignorata;;"))
        // With no T field, the type is the empty string and the password is null because P is
        // absent.
        assertEquals(DatiWifi("Aperta", null, ""), QrWifi.leggi("WIFI:S:Aperta;;"))
        // A QR without S is rejected even when it has a type and a password.
        assertNull(QrWifi.leggi("WIFI:T:WPA;P:segreto;;"))
        assertNull(QrWifi.leggi("http://192.168.1.9:8000/remote"))
    }

    @Test
    fun indirizzi() {
        assertEquals("http://192.168.1.9:8000/remote", Collegamento.urlDaIndirizzo(" 192.168.1.9 "))
        // The scheme is lowercased, the explicit port 9000 is kept, and the path /ABC is replaced
        // by /remote.
        assertEquals("http://monitor.local:9000/remote", Collegamento.urlDaIndirizzo("HTTP://monitor.local:9000/ABC"))
        // With an explicit scheme and no port, no port is added, instead of the server's 8000.
        assertEquals("https://monitor.local/remote", Collegamento.urlDaIndirizzo("https://monitor.local"))
        assertNull(Collegamento.urlDaIndirizzo("ciao mondo"))
        // Has a scheme but no host, so the result is null.
        assertNull(Collegamento.urlDaIndirizzo("http://"))

        assertEquals("https://monitor.local/remote", Collegamento.urlDaQr("https://monitor.local/remote"))
        assertNull(Collegamento.urlDaQr("ftp://monitor.local"))
        // Without a scheme there is no http/https scheme, so urlDaQr refuses what urlDaIndirizzo
        // would accept.
        assertNull(Collegamento.urlDaQr("192.168.1.9:8000"))
    }
}
