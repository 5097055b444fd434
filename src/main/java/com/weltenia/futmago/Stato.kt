package com.weltenia.futmago

// Le parti grandi dell'app che tutta l'interfaccia deve poter vedere:
// ogni schermata lo riceve e basta.
class Stato(
    val accesso: Accesso,
    val motore: Motore,
    val web: ControlloreWeb,
    val navigazione: Navigazione,
    val preferenze: Preferenze
)
