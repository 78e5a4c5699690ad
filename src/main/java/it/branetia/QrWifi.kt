package it.branetia

/** Legge il testo di un QR Wi-Fi: WIFI:T:WPA;S:nome;P:segreto;; (campi in qualsiasi ordine). */
object QrWifi {

    fun leggi(testo: String): DatiWifi? {
        val t = testo.trim()
        if (!t.startsWith("WIFI:", ignoreCase = true)) return null
        // Divide i campi sui ';' non preceduti da '\' e toglie gli escape.
        val campi = mutableMapOf<String, String>()
        val campo = StringBuilder()
        var escape = false
        for (c in t.substring(5) + ";") {
            when {
                escape -> { campo.append(c); escape = false }
                c == '\\' -> escape = true
                c == ';' -> {
                    val k = campo.toString().substringBefore(':', "")
                    if (k.isNotEmpty()) campi.putIfAbsent(k.uppercase(), campo.substring(k.length + 1))
                    campo.clear()
                }
                else -> campo.append(c)
            }
        }
        val ssid = campi["S"]?.takeIf { it.isNotEmpty() } ?: return null
        val tipo = campi["T"].orEmpty().uppercase()
        val password = if (tipo == "NOPASS") null else campi["P"]
        return DatiWifi(ssid, password, tipo)
    }
}
