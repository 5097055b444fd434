package com.weltenia.futmago

// Un dispositivo collegato a un account.
data class DispositivoLegato(val id: String, val nome: String)
