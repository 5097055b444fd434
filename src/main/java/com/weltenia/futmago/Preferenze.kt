package com.weltenia.futmago

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Le preferenze semplici di app.
// Restano nella memoria personale dell'app, su questo telefono.
class Preferenze(contesto: Context) {
    private val archivio: SharedPreferences = contesto.getSharedPreferences("impostazioni", Context.MODE_PRIVATE)

    // Stato osservabile: Compose ridisegna quando cambiano
    var apriAllAvvio by mutableStateOf(archivio.getBoolean("apriWebAppAllAvvio", false))
        private set
    var segnalazioni by mutableStateOf(archivio.getBoolean("segnalazioniErrori", true))
        private set

    fun cambiaApriAllAvvio(valore: Boolean) {
        // State changes first so the UI redraws at once. apply() writes to disk in the background.
        apriAllAvvio = valore
        archivio.edit().putBoolean("apriWebAppAllAvvio", valore).apply()
    }

    fun cambiaSegnalazioni(valore: Boolean) {
        segnalazioni = valore
        archivio.edit().putBoolean("segnalazioniErrori", valore).apply()
    }

    // Cancella tutto e riporta le preferenze ai valori iniziali
    fun azzera() {
        // clear() removes every key in "impostazioni", not only these two. The fields are reset by
        // hand to the constructor defaults.
        archivio.edit().clear().apply()
        apriAllAvvio = false
        segnalazioni = true
    }
}
