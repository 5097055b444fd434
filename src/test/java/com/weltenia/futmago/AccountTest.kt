/*
 * Checks the account tab against the test server. The plan and device list must refresh when the
 * app returns to the foreground, the premium button must open an outside address, and sign-out and
 * delete must return to the signed-out view. Each test signs in through the interface and then
 * opens the tab.
 */
package com.weltenia.futmago

import android.content.Intent
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AccountTest : ProvaApp() {

    private fun entraEApriAccount(email: String) {
        avvia()
        entra(email)
        // Waiting for the home button confirms the overlay has closed before the tab is tapped.
        mostra("Apri la web app")
        tocca("Account")
        mostra(email)
    }

    private fun tornaAllApp() {
        // Dropping to CREATED and back to RESUMED runs stop, start and resume. The tests expect
        // this to make the app fetch the account again.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun pianoEDispositiviAggiornatiAlRitorno() {
        entraEApriAccount("dario@esempio.it")
        assertTrue(ci("Piano: gratuito"))
        assertTrue(ci("Telefono · App Android (questo telefono)"))
        // Marks the account as paid on the server side for thirty days (30 × 86 400 000 ms), so
        // only the return to the app can show the change.
        server.paga("dario@esempio.it", System.currentTimeMillis() + 30 * 86_400_000L)
        tornaAllApp()
        mostra("Piano: Premium fino al")
        // Un 401 (account eliminato da un altro dispositivo) fa uscire al ritorno.
        runBlocking { Api.chiama("/v1/accesso/elimina", JSONObject().put("token", accessoSalvato().optString("token"))) }
        tornaAllApp()
        mostra("Non sei entrato")
    }

    @Test
    fun premiumApreLIndirizzoFuoriDallApp() {
        entraEApriAccount("elio@esempio.it")
        tocca("Passa a Premium")
        val intento = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intento.action)
        assertEquals(stato().accesso.indirizzoPremium(), intento.dataString)
        // The address carries a fragment with the rif- prefix and ends with the URL-encoded email,
        // where "@" becomes "%40".
        assertTrue(intento.dataString!!.contains("#rif=rif-") && intento.dataString!!.endsWith("email=elio%40esempio.it"))
    }

    @Test
    fun esciEdEliminaTornanoFuori() {
        entraEApriAccount("franca@esempio.it")
        tocca("Esci")
        mostra("Non sei entrato")
        entra("franca@esempio.it")
        mostra("Elimina account")
        // Port 1 on loopback normally refuses connections. chiama throws, and the app must show
        // the connection message and keep the session.
        Api.indirizzo = "http://127.0.0.1:1"
        tocca("Elimina account")
        tocca("Conferma: elimina l'account per sempre")
        mostra("Non riesco a raggiungere il server. Controlla la connessione.")
        assertTrue(stato().accesso.entrato)
        Api.indirizzo = server.indirizzo
        tocca("Elimina account")
        tocca("Conferma: elimina l'account per sempre")
        mostra("Non sei entrato")
    }
}
