package it.branetia

import java.net.URI

/** Dal testo scritto o inquadrato all'indirizzo della pagina da aprire. */
object Collegamento {

    /**
     * "192.168.1.9:8000" o "http://192.168.1.9:8000" -> "http://192.168.1.9:8000/remote".
     * Senza porta né schema si usa quella del server (8000). Null se il testo non è un indirizzo.
     */
    fun urlDaIndirizzo(testo: String): String? {
        val t = testo.trim()
        if (t.isEmpty()) return null
        val conSchema = t.startsWith("http://", true) || t.startsWith("https://", true)
        val uri = try { URI(if (conSchema) t else "http://$t") } catch (_: Exception) { return null }
        val host = uri.host ?: return null
        val porta = if (uri.port > 0) uri.port else if (conSchema) -1 else ServerHolder.PORTA_PREFERITA
        return uri.scheme.lowercase() + "://" + host + (if (porta > 0) ":$porta" else "") + "/remote"
    }

    /** Il QR dell'indirizzo del monitor è un URL http/https, che si apre così com'è. */
    fun urlDaQr(testo: String): String? {
        val t = testo.trim()
        val uri = try { URI(t) } catch (_: Exception) { return null }
        if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.host == null) return null
        return t
    }
}
