package it.branetia

import org.json.JSONObject

/** Lo stato di una stanza, com'è condiviso tra server, monitor e telecomando. */
object Protocollo {

    /** I ritmi senza polso, con cui la NIBP fallisce; gli altri nomi li offre web/index.html. */
    val SENZA_POLSO = setOf("vf", "pvt", "asystole", "pea")

    fun statoIniziale(): JSONObject = JSONObject()
        .put("rhythm", "sinus")
        .put("sys", 120)
        .put("dia", 80)
        .put(
            "nibp",
            JSONObject().put("sys", JSONObject.NULL).put("dia", JSONObject.NULL)
                .put("measuring", false).put("failed", false).put("at", JSONObject.NULL),
        )

    /** Copia nello stato le chiavi della patch. */
    fun applicaPatch(stato: JSONObject, patch: JSONObject) {
        for (k in patch.keys()) stato.put(k, patch.get(k))
    }
}
