/*
 * Sends a JSON body by POST to the account server and returns the status code with the parsed JSON
 * reply. The object's mutable fields are shared by every caller, so tests can point the base
 * address elsewhere before a call. Each call opens its own connection on the IO dispatcher, and
 * the finally block disconnects it even when writing or reading throws.
 */
package com.weltenia.futmago

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Le richieste al server dell'account: JSON mandato con POST, JSON ricevuto.
object Api {
    // Il modo prova: misure della pagina e attese più lunghe.
    var modoProva = false

    // L'indirizzo del server; la proprietà "futmago.server" lo porta altrove.
    var indirizzo: String = System.getProperty("futmago.server") ?: "https://sito-app.example"

    // Anche le risposte 4xx e 5xx tornano con il loro JSON; senza server lancia un'eccezione.
    suspend fun chiama(percorso: String, corpo: JSONObject): RispostaServer = withContext(Dispatchers.IO) {
        val c = URL(indirizzo + percorso).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.connectTimeout = 10_000; c.readTimeout = 15_000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(corpo.toString().toByteArray(Charsets.UTF_8)) }
            val codice = c.responseCode
            // For codes of 400 and up the body comes from the error stream. A missing stream, or a
            // body that isn't JSON (an empty one included), becomes an empty JSONObject.
            val testo = (if (codice < 400) c.inputStream else c.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            RispostaServer(codice, runCatching { JSONObject(testo) }.getOrElse { JSONObject() })
        } finally { c.disconnect() }
    }
}
