/*
 * Base class for the interface tests. Each test instance starts its own account test server,
 * points Api at it, launches MainActivity through ActivityScenario and drives the Compose tree
 * with text-based helpers. The helpers poll for results instead of assuming timing, because
 * sign-in and script loading finish asynchronously.
 */
package com.weltenia.futmago

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import stubs.ServerAccesso

// Base dei test: il server di prova acceso, MainActivity avviata come la avvia Android.
@RunWith(AndroidJUnit4::class)
abstract class ProvaApp {
    @get:Rule
    val schermo = createEmptyComposeRule()

    /**
     * JUnit creates a new instance for each test, so every test gets a fresh server with its own
     * issued codes.
     */
    val server = ServerAccesso().avvia()
    var scenario: ActivityScenario<MainActivity>? = null
    val contesto: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun puntaAlServer() { Api.indirizzo = server.indirizzo }

    @After
    fun spegni() { scenario?.close(); server.ferma() }

    /** Avvia MainActivity (con gli extra booleani dati) e aspetta che lo script sia pronto. */
    fun avvia(vararg extra: String) {
        // Only one activity is kept at a time. A restart closes the previous one first, which is
        // how the tests reopen the app.
        scenario?.close()
        val intento = Intent(contesto, MainActivity::class.java)
        for (nome in extra) intento.putExtra(nome, true)
        scenario = ActivityScenario.launch(intento)
        attendi { stato().motore.pronto }
    }

    /**
     * Fails the test if the condition is still false after 15 seconds.
     */
    fun attendi(condizione: () -> Boolean) = schermo.waitUntil(15_000, condizione)

    /**
     * Matches substrings and any number of nodes, so it works as a check that never fails.
     */
    fun ci(testo: String) = schermo.onAllNodesWithText(testo, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun mostra(testo: String) = attendi { ci(testo) }

    /**
     * onNodeWithText fails unless exactly one node matches the whole text.
     */
    fun tocca(testo: String) = schermo.onNodeWithText(testo).performClick()

    fun scrivi(etichetta: String, testo: String) = schermo.onNodeWithText(etichetta).performTextInput(testo)

    /**
     * Reads the stored session straight from SharedPreferences. With nothing saved it parses "{}",
     * so optString returns empty strings.
     */
    fun accessoSalvato() = JSONObject(contesto.getSharedPreferences("futmago", Context.MODE_PRIVATE).getString("accesso", null) ?: "{}")

    fun stato(): Stato {
        var stato: Stato? = null
        scenario!!.onActivity { attivita ->
            stato = MainActivity::class.java.getDeclaredField("stato").apply { isAccessible = true }.get(attivita) as Stato
        }
        return stato!!
    }

    /** Dalla scheda Home: manda il codice a quell'email e lo scrive come farebbe chi lo riceve. */
    fun entra(email: String) {
        tocca("Accedi")
        scrivi("Email", email)
        tocca("Mandami il codice")
        mostra("Scrivi il codice")
        scrivi("Codice", server.codici.getValue(email))
        tocca("Entra")
    }

    /** La WebView che l'interfaccia mostra, cercata fra le viste dell'attività. */
    fun webViewMostrata(): WebView? {
        // Searches depth-first from the decor view, and the first WebView found wins.
        fun cerca(vista: View): WebView? = when (vista) {
            is WebView -> vista
            is ViewGroup -> (0 until vista.childCount).firstNotNullOfOrNull { cerca(vista.getChildAt(it)) }
            else -> null
        }
        var trovata: WebView? = null
        scenario!!.onActivity { trovata = cerca(it.window.decorView) }
        return trovata
    }
}
