/*
 * Walks through the sign-in overlay against the test server. It covers a full sign-in with the
 * code the server issued, the messages for a malformed email and a wrong code, and unlinking a
 * device when the account already has too many.
 */
package com.weltenia.futmago

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class LoginTest : ProvaApp() {

    @Test
    fun entraConIlCodiceRicevuto() {
        avvia()
        tocca("Registrati")
        mostra("Hai già un account? Accedi")
        tocca("Hai già un account? Accedi")
        scrivi("Email", "anna@esempio.it")
        tocca("Mandami il codice")
        mostra("Scrivi il codice")
        scrivi("Codice", server.codici.getValue("anna@esempio.it"))
        tocca("Entra")
        mostra("Apri la web app")
        assertEquals("anna@esempio.it", accessoSalvato().optString("email"))
        assertEquals(48, accessoSalvato().optString("token").length)
        // Once signed in, Home hides its sign-up button, so that text must be gone.
        assertFalse(ci("Registrati"))
    }

    @Test
    fun emailNonValidaECodiceSbagliatoMostranoIlMessaggio() {
        avvia()
        tocca("Accedi")
        scrivi("Email", "non-una-email")
        tocca("Mandami il codice")
        mostra("Controlla l'email: non sembra giusta.")
        // performTextInput appends, so the typed email is cleared before the second try.
        schermo.onNodeWithText("non-una-email").performTextClearance()
        scrivi("Email", "bruno@esempio.it")
        tocca("Mandami il codice")
        mostra("Scrivi il codice")
        scrivi("Codice", "sbagliato")
        tocca("Entra")
        mostra("Il codice non è giusto o è scaduto.")
        // A rejected code stores no session, so the saved token reads as empty.
        assertEquals("", accessoSalvato().optString("token"))
    }

    @Test
    fun postiPieniScollegaUnDispositivoEdEntra() {
        val email = "carla@esempio.it"
        // Three other devices sign in directly through Api first. The test relies on this filling
        // the account's device limit, so the phone lands on the unlink list.
        runBlocking {
            for (numero in 1..3) {
                Api.chiama("/v1/accesso/codice", JSONObject().put("email", email))
                Api.chiama("/v1/accesso/entra", JSONObject().put("email", email).put("codice", server.codici[email])
                    .put("dispositivo", JSONObject().put("id", "tablet$numero").put("nome", "Tablet $numero")))
            }
        }
        avvia()
        entra(email)
        mostra("Scegline uno da scollegare")
        // Tapping a device retries sign-in with its id as the one to unlink. Afterwards it must be
        // missing from the account's device list.
        tocca("Tablet 2")
        mostra("Apri la web app")
        tocca("Account")
        mostra("questo telefono")
        assertFalse(ci("Tablet 2"))
    }
}
