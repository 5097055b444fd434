/*
 * Sets up the app at activity creation: one Stato is built from Accesso, Motore, ControlloreWeb,
 * Navigazione and Preferenze, and the web controller's callbacks route back to the activity and to
 * Accesso. On the first composition, engine preparation and the access refresh run side by side.
 * Later resumes refresh access through ambito, which onDestroy cancels.
 */
package com.weltenia.futmago

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.toArgb
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Runs only the refreshes started from onResume.
     */
    private val ambito = MainScope()

    private lateinit var stato: Stato

    /**
     * The first onResume clears this flag and returns, so only later resumes start a refresh.
     */
    private var primoAvvio = true

    override fun onCreate(salvato: Bundle?) {
        super.onCreate(salvato)
        enableEdgeToEdge(
            SystemBarStyle.dark(Tema.nero.toArgb()),
            SystemBarStyle.dark(Tema.nero.toArgb())
        )
        // Il modo prova arriva come extra dell'intent.
        Api.modoProva = intent.getBooleanExtra("modoProva", false)
        val accesso = Accesso(this)
        val preferenze = Preferenze(this)
        // Con l'extra "azzera" si riparte da zero.
        if (intent.getBooleanExtra("azzera", false)) { accesso.azzera(); preferenze.azzera() }
        val navigazione = Navigazione()
        val web = ControlloreWeb(this)
        stato = Stato(accesso, Motore(this), web, navigazione, preferenze)
        web.apriPremium = { apriPremium() }
        web.accessoCambiato = { testo -> accesso.daPagina(testo) }
        setContent {
            Radice(stato)
            LaunchedEffect(Unit) {
                // Both async blocks start before either await, so the two run at the same time.
                // The check below waits for both to finish.
                val preparazione = async { stato.motore.prepara() }
                val piano = async { accesso.aggiorna() }
                preparazione.await()
                piano.await()
                // Entrato e con l'opzione accesa, apre subito la web.
                if (preferenze.apriAllAvvio && accesso.entrato) {
                    navigazione.copertura = Copertura.WEB
                }
            }
        }
    }

    // Apre l'indirizzo premium fuori dall'app.
    private fun apriPremium() {
        // runCatching absorbs failures, such as no app able to open the link.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(stato.accesso.indirizzoPremium()))) }
    }

    // Al ritorno in primo piano ricontrolla l'accesso; il primo avvio lo salta perche' ci pensa onCreate.
    override fun onResume() {
        super.onResume()
        if (primoAvvio) { primoAvvio = false; return }
        ambito.launch { stato.accesso.aggiorna() }
    }

    override fun onDestroy() {
        // Cancelling stops any refresh still running after the activity is gone.
        ambito.cancel()
        super.onDestroy()
    }
}
