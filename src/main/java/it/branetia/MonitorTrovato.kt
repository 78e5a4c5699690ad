package it.branetia

/** Un monitor trovato in rete: il suo nome e l'indirizzo "ip:porta" del suo server. */
data class MonitorTrovato(val nome: String, val indirizzo: String)
