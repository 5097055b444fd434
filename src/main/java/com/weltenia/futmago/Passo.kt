package com.weltenia.futmago

// I passi del login: dove si è arrivati
enum class Passo { EMAIL, CODICE, POSTI_PIENI }
