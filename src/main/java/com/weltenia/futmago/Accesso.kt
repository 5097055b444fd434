/*
 * Keeps this phone's login state as one JSON object, saved in private shared preferences under
 * "accesso" and exposed as Compose state so the UI redraws when it changes. Each server call goes
 * through Api.chiama, then builds a fresh copy of the current object with the server's fields and
 * hands it to salva, which updates memory before disk. The random device id survives every logout,
 * because dimentica and daPagina carry it over. premium and the values derived from it are
 * recomputed from the saved subscription on every read.
 */
package com.weltenia.futmago

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lo stato dell'accesso di questo telefono: quale account, quale piano, quali
 * dispositivi legati.
 */
class Accesso(contesto: Context) {

    private val preferenze = contesto.getSharedPreferences("futmago", Context.MODE_PRIVATE)

    /**
     * Starts from whatever preferences held at construction and is replaced only through salva or
     * azzera.
     */
    var stato by mutableStateOf(leggi())
        private set

    /**
     * A missing or unparseable saved string gives an empty object, so a corrupted entry reads as
     * signed out instead of crashing the constructor.
     */
    private fun leggi(): JSONObject = try {
        JSONObject(preferenze.getString("accesso", null) ?: "{}")
    } catch (_: Throwable) {
        JSONObject()
    }

    private fun salva(nuovo: JSONObject) {
        stato = nuovo
        preferenze.edit().putString("accesso", nuovo.toString()).apply()
    }

    /** Cancella l'accesso salvato: niente account, niente premium. */
    fun azzera() {
        preferenze.edit().remove("accesso").apply()
        stato = JSONObject()
    }

    /**
     * A missing key gives the empty string, and an empty token is what counts as signed out.
     */
    val token get() = stato.optString("token", "")
    val email get() = stato.optString("email", "")
    val riferimento get() = stato.optString("riferimento", "")
    val entrato get() = token.isNotEmpty()

    /** Calcolato da quel che il server ha scritto nell'ultimo contatto. */
    val premium: Boolean
        get() {
            // Premium needs a token, a subscription object and a state other than "nessuno" or
            // "scaduto". The paid-until time plus 48 hours (172,800,000 ms) must also lie in the
            // future: paid until noon Monday stays premium until noon Wednesday.
            if (!entrato) return false
            val abbonamento = stato.optJSONObject("abbonamento") ?: return false
            val statoAbbonamento = abbonamento.optString("stato", "nessuno")
            if (statoAbbonamento == "nessuno" || statoAbbonamento == "scaduto") return false
            // Due giorni di tolleranza dopo la fine del pagato.
            return System.currentTimeMillis() < abbonamento.optLong("pagatoFinoAl", 0) + 48 * 3_600_000L
        }

    val premiumFinoAl: Long?
        get() {
            // Gives the raw paid-until time without the grace period, so during the two grace days
            // it can already be in the past.
            if (!premium) return null
            val abbonamento = stato.optJSONObject("abbonamento") ?: return null
            return abbonamento.optLong("pagatoFinoAl", 0).takeIf { it > 0 }
        }

    /** Lo stato da passare alla pagina, solo se entrati. */
    val jsonPerPagina: String?
        get() = if (entrato) stato.toString() else null

    /**
     * Made once as 16 random bytes written as 32 hex characters. It is saved at once, so later
     * calls and later logins reuse it.
     */
    private fun identificativo(): String {
        val conservato = stato.optString("dispositivo", "")
        if (conservato.isNotEmpty()) return conservato
        val casuale = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        // The copy made through toString gives the Compose state a new object instead of an
        // in-place change.
        salva(JSONObject(stato.toString()).put("dispositivo", casuale))
        return casuale
    }

    /**
     * Chiede il codice. Null se il server l'ha mandato, altrimenti il motivo
     * in italiano da mostrare.
     */
    suspend fun chiediCodice(email: String): String? = try {
        val risposta = Api.chiama("/v1/accesso/codice", JSONObject().put("email", email))
        // The server's own message wins over the local texts for known error codes. Any exception,
        // such as no network, becomes the connection message.
        when {
            risposta.ok -> null
            risposta.messaggio.isNotEmpty() -> risposta.messaggio
            risposta.errore == "email-non-valida" -> "Controlla l'email: non sembra giusta."
            risposta.errore == "email-usa-e-getta" -> "Usa la tua email vera: quelle usa e getta non vanno."
            else -> "Non riesco a mandare il codice. Riprova fra poco."
        }
    } catch (_: Exception) {
        "Non riesco a raggiungere il server. Controlla la connessione."
    }

    /** Entra con il codice. Se i posti sono pieni, riporta i dispositivi legati. */
    suspend fun entra(email: String, codice: String, sgancia: String = ""): EsitoEntrata { return try {
        // Building the body can already save state, because identificativo stores a new device id
        // on first use.
        val corpo = JSONObject()
            .put("email", email)
            .put("codice", codice)
            .put("dispositivo", JSONObject()
                .put("id", identificativo())
                .put("tipo", "telefono")
                .put("nome", "Telefono · App Android"))
        // An id from a PostiPieni list can be passed back here to retry the login while unlinking
        // that device.
        if (sgancia.isNotEmpty()) corpo.put("sgancia", sgancia)

        val risposta = Api.chiama("/v1/accesso/entra", corpo)
        val dispositivi = risposta.dati.optJSONArray("dispositivi") ?: JSONArray()
        if (!risposta.ok) {
            if (risposta.errore == "troppi-dispositivi") {
                // Entries that are not objects or have no id are dropped, and a missing name shows
                // as "Dispositivo".
                val lista = (0 until dispositivi.length())
                    .mapNotNull { indice ->
                        val voce = dispositivi.optJSONObject(indice) ?: return@mapNotNull null
                        val id = voce.optString("id", "").ifEmpty { return@mapNotNull null }
                        DispositivoLegato(id, voce.optString("nome", "Dispositivo"))
                    }
                return EsitoEntrata.PostiPieni(lista)
            }
            return EsitoEntrata.Errore(
                risposta.messaggio.ifEmpty { "Il codice non è giusto o è scaduto." }
            )
        }
        // Keeps existing keys such as the device id, stores the email trimmed and lowercased, and
        // falls back to an empty subscription when the server sends none.
        val nuovo = JSONObject(stato.toString())
            .put("token", risposta.dati.optString("token", ""))
            .put("email", email.trim().lowercase())
            .put("abbonamento", risposta.dati.optJSONObject("abbonamento") ?: senzaAbbonamento())
            .put("dispositivi", dispositivi)
            .put("ultimoControllo", System.currentTimeMillis())
        val rif = risposta.dati.optString("riferimento", "")
        // An empty reference leaves any earlier one in place.
        if (rif.isNotEmpty()) nuovo.put("riferimento", rif)
        salva(nuovo)
        EsitoEntrata.Entrato
    } catch (_: Exception) {
        EsitoEntrata.Errore("Non riesco a raggiungere il server. Controlla la connessione.")
    }
    }

    /** Tiene aggiornato. Se il token non è più buono, dimentica sul posto. */
    suspend fun aggiorna() {
        if (!entrato) return
        try {
            val risposta = Api.chiama("/v1/accesso/stato", JSONObject().put("token", token))
            if (!risposta.ok) {
                // Only a 401 forgets the login. Other failures, like the exceptions caught below,
                // keep the previous state.
                if (risposta.stato == 401) dimentica()
                return
            }
            val nuovo = JSONObject(stato.toString())
                .put("abbonamento", risposta.dati.optJSONObject("abbonamento") ?: senzaAbbonamento())
                .put("dispositivi", risposta.dati.optJSONArray("dispositivi") ?: JSONArray())
                .put("ultimoControllo", System.currentTimeMillis())
            // Email and reference are overwritten only when the server sends non-empty values.
            risposta.dati.optString("email", "").takeIf { it.isNotEmpty() }?.let { nuovo.put("email", it) }
            risposta.dati.optString("riferimento", "").takeIf { it.isNotEmpty() }?.let { nuovo.put("riferimento", it) }
            salva(nuovo)
        } catch (_: Exception) {
            // Niente rete: lo stato di prima vale ancora.
        }
    }

    suspend fun esci() {
        // The local state is cleared before the call, so signing out works offline. Any failure of
        // the server call is swallowed by runCatching.
        val vecchio = token
        dimentica()
        if (vecchio.isEmpty()) return
        runCatching {
            Api.chiama("/v1/accesso/esci", JSONObject().put("token", vecchio))
        }
    }

    /**
     * Cancella l'account lato server e dimentica sul posto. Null se il
     * server l'ha cancellato, altrimenti il motivo in italiano: senza
     * rete non si cancella nulla in locale.
     */
    suspend fun elimina(): String? {
        // Not being signed in returns null, the same as success.
        if (!entrato) return null
        return try {
            val risposta = Api.chiama("/v1/accesso/elimina", JSONObject().put("token", token))
            when {
                risposta.ok -> {
                    dimentica()
                    null
                }
                // A 401 means the token is already invalid, so it is handled like success and the
                // local state is dropped.
                risposta.stato == 401 -> {
                    dimentica()
                    null
                }
                risposta.messaggio.isNotEmpty() -> risposta.messaggio
                else -> "Non riesco a eliminare l'account adesso. Riprova fra poco."
            }
        } catch (_: Exception) {
            "Non riesco a raggiungere il server. Controlla la connessione."
        }
    }

    private fun dimentica() {
        val conservato = stato.optString("dispositivo", "")
        // Keeps only the device id, so a later login presents the same device to the server.
        salva(if (conservato.isEmpty()) JSONObject() else JSONObject().put("dispositivo", conservato))
    }

    /** Lo stato mandato dalla pagina; vuoto vuol dire uscito. */
    fun daPagina(testo: String) {
        // In modoProva the page's state is ignored, and invalid JSON is ignored too, leaving the
        // state unchanged.
        if (Api.modoProva) return
        if (testo.isEmpty()) {
            dimentica()
            return
        }
        val pezzo = try { JSONObject(testo) } catch (_: Throwable) { return }
        // If the page sent no device id, the stored one is copied in, because the page's object
        // replaces the whole state.
        pezzo.optString("dispositivo", "").takeIf { it.isEmpty() }
            ?.let { pezzo.put("dispositivo", stato.optString("dispositivo", "")) }
        salva(pezzo)
    }

    /** Dove l'account sceglie o cambia il piano. Con il riferimento, porta
     *  con sé riferimento ed email. */
    fun indirizzoPremium(): String =
        if (!entrato || riferimento.isEmpty()) "https://sito-app.example/premium"
        else "https://sito-app.example/premium" +
                "#rif=" + Uri.encode(riferimento) + "&email=" + Uri.encode(email)

    /**
     * Used when the server sends no subscription. Its state "nessuno" keeps premium false.
     */
    private fun senzaAbbonamento() = JSONObject()
        .put("stato", "nessuno").put("pagatoFinoAl", 0).put("riferimento", "").put("rinnovo", "automatico")
}
