/*
 * Lists this device's IPv4 addresses by walking every network interface. ipCandidati keeps only
 * private-range addresses and ranks them for exposing a server. ipv4PerScheda lists every
 * remaining address paired with its interface name. Both skip interfaces that are down or
 * loopback, or whose lowercase name starts with a cellular or tunnel prefix. Both swallow any
 * exception and return whatever was collected up to that point.
 */
package it.branetia

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

object Rete {

    /**
     * Punteggio di "preferenza" per un IP: 192.168.x > 10.x > 172.16-31.x > tutto il resto.
     * Gli IP con punteggio 0 vengono scartati dai candidati.
     */
    private fun preferenza(ip: String): Int = when {
        ip.startsWith("192.168.") -> 3
        ip.startsWith("10.") -> 2
        ip.matches(Regex("""172\.(1[6-9]|2\d|3[01])\..*""")) -> 1
        else -> 0   // 100.64/10 (CGNAT 5G), 169.254/16 (APIPA), loopback, ecc.
    }

    /** IP IPv4 candidati su cui esporre il server, in ordine di preferenza (solo reti private). */
    fun ipCandidati(): List<String> {
        // Each pair holds an address and its interface priority, 1 for wlan/eth and 0 otherwise.
        val out = mutableListOf<Pair<String, Int>>()   // ip -> priorità scheda
        try {
            for (iface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                val nome = iface.name.lowercase()
                // Unlike ipv4PerScheda, virtual interfaces are skipped here too.
                if (!iface.isUp || iface.isLoopback || iface.isVirtual) continue
                if (listOf("rmnet", "ccmni", "tun", "ppp", "dummy", "v4-", "clat").any { nome.startsWith(it) }) continue
                // priorità alla WiFi/ethernet
                val prioScheda = if (nome.startsWith("wlan") || nome.startsWith("eth")) 1 else 0
                for (addr in iface.inetAddresses) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        // The same address can be added from two interfaces; distinct later keeps
                        // only its first occurrence after sorting.
                        out += addr.hostAddress to prioScheda
                    }
                }
            }
        } catch (_: Exception) {
        }
        // solo IP di reti private tra i candidati; se non ce ne sono, loopback
        val buoni = out.filter { preferenza(it.first) > 0 }
            .sortedWith(compareByDescending<Pair<String, Int>> { preferenza(it.first) }.thenByDescending { it.second })
            .map { it.first }.distinct()
        return buoni.ifEmpty { listOf("127.0.0.1") }
    }

    /** Indirizzi IPv4 per scheda di rete, come coppie (nome scheda, IP). */
    fun ipv4PerScheda(): List<Pair<String, String>> {
        val r = mutableListOf<Pair<String, String>>()
        try {
            for (iface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                val nome = iface.name.lowercase()
                if (!iface.isUp || iface.isLoopback) continue
                if (listOf("rmnet", "ccmni", "tun", "ppp", "dummy", "v4-", "clat").any { nome.startsWith(it) }) continue
                for (addr in iface.inetAddresses) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        // Uses the interface name in its original case, not the lowercased one
                        // used for filtering.
                        r += iface.name to addr.hostAddress
                    }
                }
            }
        } catch (_: Exception) {
        }
        // Not filtered by range, ranked or deduplicated; the order follows interface enumeration,
        // and the list may be empty.
        return r
    }
}
