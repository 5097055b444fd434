package com.weltenia.futmago

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Cosa si vede in quale momento, più l'eventuale finestra della copertura
class Navigazione {
    /**
     * Starts on HOME. A null copertura means no cover window is shown.
     */
    var scheda by mutableStateOf(Scheda.HOME)
    var copertura by mutableStateOf<Copertura?>(null)
}
