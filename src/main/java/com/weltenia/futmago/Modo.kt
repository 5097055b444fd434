package com.weltenia.futmago

// Modo della finestra di accesso.
enum class Modo { ACCEDI, REGISTRATI }
