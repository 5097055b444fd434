/*
 * Exercises the settings tab. It checks that the switches survive a restart, that the script
 * updates with and without a reachable site, that the web page data can be cleared, and that an
 * old system WebView triggers a warning.
 */
package com.weltenia.futmago

import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onNodeWithText
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

class ImpostazioniTest : ProvaApp() {

    @Test
    fun interruttoriRestanoDopoIlRiavvioEApronoLaWebApp() {
        avvia()
        entra("ugo@esempio.it")
        mostra("Apri la web app")
        tocca("Impostazioni")
        tocca("Apri la web app all'avvio")
        // One tap flips each switch. After the restart the first must be on and the second off, so
        // the second starts out on.
        tocca("Segnalazioni di errore")
        // With open-at-start now on, the restart goes straight to the web page overlay, where
        // Ricarica is shown.
        avvia()
        mostra("Ricarica")
        tocca("Chiudi")
        tocca("Impostazioni")
        schermo.onNodeWithText("Apri la web app all'avvio").assertIsOn()
        schermo.onNodeWithText("Segnalazioni di errore").assertIsOff()
    }

    @Test
    fun aggiornaLoScriptSenzaEConIlSito() {
        avvia()
        tocca("Impostazioni")
        tocca("Aggiorna lo script ora")
        mostra("Aggiornamento non riuscito")
        assertTrue(ci("Origine: copia dell'app"))

        // Il sito dello script risponde qui: ogni indirizzo https va a questo server.
        val nuovo = "// [FUTMAGO] nuovo\n" + "x".repeat(200_001)
        // Port 0 lets the system pick a free port, which is read back later from sito.address.
        val sito = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        sito.createContext("/futmago.js") { scambio ->
            scambio.sendResponseHeaders(200, nuovo.length.toLong())
            scambio.responseBody.use { it.write(nuovo.toByteArray()) }
        }
        sito.start()
        // Routes every https request to the local server, keeping the same path and query.
        // Returning null for other protocols keeps their default handlers. The factory can be set
        // only once per JVM, so this redirect lasts for the rest of the run.
        URL.setURLStreamHandlerFactory { protocollo ->
            if (protocollo != "https") null else object : URLStreamHandler() {
                override fun openConnection(indirizzo: URL): URLConnection =
                    URL("http://127.0.0.1:${sito.address.port}${indirizzo.file}").openConnection()
            }
        }
        tocca("Aggiorna lo script ora")
        mostra("Script aggiornato.")
        assertTrue(ci("Origine: aggiornato dal sito"))
        sito.stop(0)
        // With the site stopped, the restart must use the stored copy, identical to the downloaded
        // text.
        avvia()
        mostra("Origine: copia salvata")
        assertEquals(nuovo, stato().motore.sorgente)
    }

    @Test
    fun esceDaEAEAvvisaDellaWebViewVecchia() {
        // Reports a system WebView older than the app's minimum, which makes the warning and the
        // update button appear.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "108.0.5359.128" })
        avvia()
        tocca("Impostazioni")
        tocca("Esci da EA nella web app")
        mostra("Sei uscito da EA")
        mostra("La WebView di sistema (108.0.5359.128) è vecchia")
        tocca("Aggiorna la WebView")
        // The update opens the market details page for the reported WebView package.
        assertEquals("market://details?id=com.google.android.webview",
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }
}
