/*
 * Checks the web page overlay. It covers the page load, the scripts injected when a page finishes,
 * status text driven by page events, reload and back, and how links opened from the page are
 * routed. The tests call the WebViewClient callbacks by hand and read results through Robolectric
 * shadows.
 */
package com.weltenia.futmago

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class WebTest : ProvaApp() {

    private fun apriWebApp(): WebView {
        tocca("Apri la web app")
        mostra("Ricarica")
        // Waits until the shadow records the web app address as the last loaded URL, which means
        // the controller has loaded the page.
        attendi { webViewMostrata()?.let { shadowOf(it).lastLoadedUrl } == ControlloreWeb.INDIRIZZO_WEB_APP }
        return webViewMostrata()!!
    }

    @Test
    fun caricaLaWebAppConGliScriptEChiudeSenzaCronologia() {
        avvia()
        entra("gino@esempio.it")
        mostra("Apri la web app")
        val vista = apriWebApp()
        val cliente = shadowOf(vista).webViewClient
        val eseguiti = mutableListOf<String>()
        // A WebView subclass that records each script instead of running it, so the test can read
        // what onPageFinished injects and in what order.
        val pagina = object : WebView(vista.context) {
            override fun evaluateJavascript(script: String, risposta: ValueCallback<String>?) { eseguiti += script }
        }
        cliente.onPageFinished(pagina, ControlloreWeb.INDIRIZZO_WEB_APP)
        // The first script stores the session in localStorage with the saved token; the second is
        // the page script itself.
        assertTrue(eseguiti[0].contains("localStorage.setItem('futmago.accesso'") && eseguiti[0].contains(accessoSalvato().optString("token")))
        assertTrue(eseguiti[1].contains("ultimate-team/web-app") && eseguiti[1].contains("window.__futmagoDiagnosi"))
        schermo.waitForIdle()
        // The controller then asks the real view whether the diagnosis hook exists. Answering with
        // the JSON-quoted string "function" turns the status to active.
        assertEquals("typeof window.__futmagoDiagnosi", shadowOf(vista).lastEvaluatedJavascript)
        shadowOf(vista).lastEvaluatedJavascriptCallback.onReceiveValue("\"function\"")
        mostra("FUTMAGO attivo")
        // A page start on the sign-in address switches the status to sign-in in progress.
        cliente.onPageStarted(vista, "https://signin.ea.com/p/login", null)
        mostra("Accesso EA in corso")
        tocca("Ricarica")
        assertEquals(1, shadowOf(vista).reloadInvocations)
        // With no history left, back closes the overlay and the home tab returns.
        tocca("Indietro")
        mostra("Origine:")

        // Il piano cambia con lo stesso token: riaperta, la pagina riceve l'accesso nuovo.
        server.paga("gino@esempio.it", 4_000_000_000_000)
        // Dropping to STARTED pauses the activity and RESUMED resumes it, which must fetch the
        // account again and see the premium plan.
        scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        attendi { stato().accesso.premium }
        tocca("Apri la web app")
        // With the access changed, reopening reloads the same view, which brings the reload count
        // to 2.
        attendi { shadowOf(vista).reloadInvocations == 2 }
        eseguiti.clear()
        cliente.onPageFinished(pagina, ControlloreWeb.INDIRIZZO_WEB_APP)
        // The new end time, 4 000 000 000 000 ms, now appears in the script that stores the
        // access.
        assertTrue(eseguiti[0].contains("4000000000000"))
    }

    @Test
    fun collegamentiDellaPaginaEAccessoScrittoDallaPagina() {
        avvia()
        val vista = apriWebApp()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Builds a main-frame GET request with a gesture for the given address, and returns
        // whether the client keeps it out of the WebView.
        fun trattiene(indirizzo: String) = shadowOf(vista).webViewClient.shouldOverrideUrlLoading(vista, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(indirizzo)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // A premium link opens the app's own premium address outside the app, not the link itself.
        assertTrue(trattiene("https://www.weltenia.com/premium"))
        assertEquals(stato().accesso.indirizzoPremium(), app.nextStartedActivity.dataString)
        // A payment link is opened outside the app unchanged.
        assertTrue(trattiene("https://checkout.stripe.com/pay/1"))
        assertEquals("https://checkout.stripe.com/pay/1", app.nextStartedActivity.dataString)
        // An intent: link is held back and starts no activity.
        assertTrue(trattiene("intent://apri#Intent;end"))
        assertNull(app.nextStartedActivity)
        // The external site's own pages load inside the WebView.
        assertFalse(trattiene("https://www.ea.com/it"))

        // accessoCambiato saves the session the page sends as JSON; an empty string clears it.
        stato().web.accessoCambiato(JSONObject().put("token", "dalla-pagina").put("email", "pia@esempio.it").toString())
        assertEquals("dalla-pagina", accessoSalvato().optString("token"))
        stato().web.accessoCambiato("")
        assertEquals("", accessoSalvato().optString("token"))
    }
}
