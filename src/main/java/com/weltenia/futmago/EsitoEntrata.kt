package com.weltenia.futmago

// Esito del tentativo di entrare nell'account.
sealed class EsitoEntrata {
    object Entrato : EsitoEntrata()
    class Errore(val messaggio: String) : EsitoEntrata()
    /**
     * Returned together with the devices already linked to the account.
     */
    class PostiPieni(val dispositivi: List<DispositivoLegato>) : EsitoEntrata()
}
