package com.weltenia.futmago

// Le schede dell'app
enum class Scheda { HOME, ACCOUNT, IMPOSTAZIONI }
