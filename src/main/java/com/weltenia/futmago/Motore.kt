package com.weltenia.futmago

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Tiene il sorgente di futmago.js: preso dalla copia salvata, dalla copia
// dentro l'app oppure scaricato dal sito.
class Motore(private val contesto: Context) {

    // Vero quando il sorgente è stato preparato
    var pronto by mutableStateOf(false)
        private set

    // Da dove è stato preso: dal sito, dalla copia salvata o dalla copia dentro l'app
    var origine by mutableStateOf("—")
        private set

    var sorgente = ""
        private set

    private val copiaSalvata: File get() = File(contesto.filesDir, "futmago.js")

    // All'avvio: prende la copia salvata o quella dell'app, poi prova ad
    // aggiornare dal sito e solo dopo segna il motore come pronto.
    suspend fun prepara() {
        // When a source is already held, this only marks the engine ready and returns, so a second
        // call never re-reads the saved copy or downloads again.
        if (sorgente.isNotEmpty()) { pronto = true; return }
        withContext(Dispatchers.IO) {
            // A missing or unreadable saved file gives null here, which falls through to the copy
            // bundled in assets.
            val salvato = runCatching { copiaSalvata.readText() }.getOrNull()
            if (salvato != null && valido(salvato)) {
                sorgente = salvato; origine = "copia salvata"
            } else {
                val dallArchivio = runCatching {
                    contesto.assets.open("futmago.js").bufferedReader(Charsets.UTF_8).use { it.readText() }
                }.getOrNull()
                // The bundled copy is not passed through valido. If it cannot be read either,
                // sorgente stays empty and origine keeps "—" unless the download below succeeds.
                if (dallArchivio != null) { sorgente = dallArchivio; origine = "copia dell'app" }
            }
        }
        // Se riesce, l'app si tiene la versione nuova
        scarica(if (Api.modoProva) 20_000 else 6_000)
        // Set after the download attempt ends, whether it succeeded or not.
        pronto = true
    }

    // Scarica il file aggiornato e lo salva per i prossimi avvii. Restituisce esito.
    suspend fun scarica(attesaMs: Int = 15_000): Boolean = withContext(Dispatchers.IO) {
        val testo = runCatching {
            val c = URL(INDIRIZZO).openConnection() as HttpURLConnection
            // Both limits apply separately, so the total wait can exceed attesaMs.
            c.connectTimeout = attesaMs; c.readTimeout = attesaMs
            c.useCaches = false   // niente cache di mezzo: sempre la versione più recente
            try {
                // Any status other than 200 counts as failure, as does any exception caught by
                // runCatching.
                if (c.responseCode != 200) return@runCatching null
                c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } finally { c.disconnect() }
        }.getOrNull()
        // Text that fails valido leaves sorgente, origine and the saved file unchanged, and the
        // call returns false.
        if (testo != null && valido(testo)) {
            sorgente = testo
            origine = "aggiornato dal sito"
            // Salvataggio “scrivi nuovo file → passa con nome al posto del vecchio”,
            // così un file scritto a metà non può mai finire al posto di quello buono.
            runCatching {
                val provvisorio = File(contesto.filesDir, "futmago.js.nuovo")
                provvisorio.writeText(testo)
                provvisorio.renameTo(copiaSalvata)
            }
            true
        } else false
    }

    companion object {
        const val INDIRIZZO = "https://sito.example/futmago.js"

        // Controllo di sanità: un file finito per sbaglio (una pagina d'errore, una
        // risposta mezza vuota) non deve mai entrare in memoria al posto di quello buono.
        private fun valido(testo: String): Boolean =
            testo.length > 200_000 && testo.contains("[FUTMAGO]")
    }
}
