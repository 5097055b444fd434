/*
 * Covers startup: the tabs and the reported script source, a saved script copy taking over on the
 * next start, and the "azzera" extra clearing the stored account and preferences.
 */
package com.weltenia.futmago

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AvvioTest : ProvaApp() {

    @Test
    fun schedeEOrigineDelloScript() {
        avvia()
        mostra("Origine: copia dell'app")
        tocca("Account")
        mostra("Non sei entrato")
        tocca("Impostazioni")
        mostra("Apri la web app all'avvio")
        tocca("Home")
        mostra("Apri la web app")

        // A saved file with the header line followed by 200 001 filler characters is enough for
        // the next start to report the saved copy.
        File(contesto.filesDir, "futmago.js").writeText("// [FUTMAGO]\n" + "x".repeat(200_001))
        avvia()
        mostra("Origine: copia salvata")
    }

    @Test
    fun azzeraCancellaAccountEPreferenze() {
        avvia()
        entra("anna@esempio.it")
        // Waits until the token is stored, so the reset has something to clear.
        attendi { accessoSalvato().optString("token").isNotEmpty() }
        stato().preferenze.cambiaApriAllAvvio(true)
        avvia("azzera")
        assertFalse(stato().accesso.entrato)
        assertFalse(stato().preferenze.apriAllAvvio)
        assertEquals("", accessoSalvato().optString("token"))
        assertTrue(ci("Accedi"))
    }
}
