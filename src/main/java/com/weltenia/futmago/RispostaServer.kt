package com.weltenia.futmago

import org.json.JSONObject

// Risposta di una richiesta al server: esito HTTP e campi del JSON
class RispostaServer(val stato: Int, val dati: JSONObject) {
    /**
     * A missing or non-boolean "ok" counts as failure. Absent strings become empty.
     */
    val ok: Boolean get() = dati.optBoolean("ok", false)
    val errore: String get() = dati.optString("errore", "")
    val messaggio: String get() = dati.optString("messaggio", "")
}
