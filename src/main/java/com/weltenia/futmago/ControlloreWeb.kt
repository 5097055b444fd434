package com.weltenia.futmago

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONArray

/**
 * Un'unica WebView con la web app di www.ea.com.
 */
class ControlloreWeb(private val contesto: Context) {

    companion object {
        const val INDIRIZZO_WEB_APP = "https://www.ea.com/ea-sports-fc/ultimate-team/web-app/"
        private const val ORIGINE_EA = "https://www.ea.com"
        /** Versione principale minima della WebView di sistema. */
        const val WEBVIEW_MINIMA = 110
    }

    var webView by mutableStateOf(nuovaWebView())
        private set

    /** L'utente è su una pagina di accesso EA (*.ea.com, ma non www.ea.com). */
    var suLoginEA by mutableStateOf(false)
        private set

    /** Vero quando nella pagina c'è `window.__futmagoDiagnosi`. */
    var futmagoAttivo by mutableStateOf(false)
        private set

    /** La pagina mostra il dialogo EA che chiede di ruotare lo schermo;
     *  `null` finché non è stata misurata. */
    var chiedeRotazione by mutableStateOf<Boolean?>(null)
        private set

    /** Chiamata quando la pagina apre un indirizzo premium di weltenia.com. */
    var apriPremium: () -> Unit = {}
    /** La pagina ha scritto o tolto `futmago.accesso` nel suo localStorage:
     *  riceve il nuovo valore (vuoto se tolto). */
    var accessoCambiato: (String) -> Unit = {}

    private val principale = Handler(Looper.getMainLooper())
    private var firmaCaricata: String? = null
    private var aperta = false
    private val script = mutableListOf<ScriptHandler>()
    /** Script da eseguire a pagina finita quando DOCUMENT_START_SCRIPT non è supportato. */
    private var scriptDiRiserva: Pair<String, String>? = null
    /** Lo script FUTMAGO dell'ultimo caricamento (vuoto senza sorgente). */
    private var scriptDiFutmago = ""
    /** Giri di misura della pagina, solo in modo prova. */
    private var giriMisure = 0

    /**
     * Carica la web app con lo script FUTMAGO. Se sorgente, token e accesso sono quelli
     * già caricati (e non si forza) la apre soltanto; altrimenti prepara di nuovo gli
     * script e ricarica. Senza DOCUMENT_START_SCRIPT gli script si eseguono a
     * pagina finita.
     */
    fun mostra(sorgente: String, token: String, accessoJSON: String?, forza: Boolean = false) {
        // The signature joins the source length, its last 64 characters, the token and the
        // access; for example, a 5000-character source with token "abc" and no access gives
        // "5000·<last 64 chars>·abc·null". An equal signature without forza only opens the page.
        val firma = "${sorgente.length}·${sorgente.takeLast(64)}·$token·$accessoJSON"
        if (firma == firmaCaricata && !forza) {
            apri()
            return
        }

        // Toglie gli script del caricamento precedente.
        for (vecchio in script) vecchio.remove()
        script.clear()
        val scriptDellAccesso = scriptAccesso(accessoJSON)
        // An empty source produces no FUTMAGO script, so only the access script is registered or
        // run later.
        scriptDiFutmago = if (sorgente.isEmpty()) "" else scriptFutmago(sorgente)
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Cleared so onPageFinished does not run the scripts a second time on top of the
            // document-start ones.
            scriptDiRiserva = null
            aggiungiScript(scriptDellAccesso)
        } else {
            scriptDiRiserva = scriptDellAccesso to scriptDiFutmago
        }
        firmaCaricata = firma

        // On the first call apri loads the URL. Later calls reload so the new scripts apply, and
        // futmagoAttivo stays false until the check succeeds again.
        if (!aperta) apri() else { futmagoAttivo = false; webView.reload() }
    }

    /** Vero quando nella pagina è visibile un pulsante di login/accedi. */
    var paginaPronta by mutableStateOf(false)
        private set

    private fun apri() {
        // The URL is loaded only once per WebView; later loads go through reload.
        if (aperta) return
        aperta = true
        // La pagina si carica solo quando la vista ha già le sue dimensioni.
        webView.apply {
            // Posted so the load runs after the current layout pass.
            if (isLaidOut && !isLayoutRequested) {
                post { webView.loadUrl(INDIRIZZO_WEB_APP) }
            } else {
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View, l: Int, t: Int, r: Int, b: Int,
                        ol: Int, ot: Int, orr: Int, ob: Int,
                    ) {
                        // Removed at once so only the first layout change triggers a load.
                        v.removeOnLayoutChangeListener(this)
                        v.post { webView.loadUrl(INDIRIZZO_WEB_APP) }
                    }
                })
            }
        }
    }

    /** Ricarica la pagina, se è già stata aperta. */
    fun ricarica() {
        if (!aperta) return
        futmagoAttivo = false
        webView.reload()
    }

    /** Torna indietro nella cronologia della WebView. Restituisce `false` se non
     *  c'è una pagina a cui tornare. */
    fun indietro(): Boolean {
        if (!webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    /**
     * «Esci da EA»: cancella storage web, cache e cookie; poi, se la pagina era
     * aperta, torna alla web app. `fatto` a operazione conclusa.
     */
    fun esciDaEA(fatto: () -> Unit) {
        // Clears web storage for every origin, including futmago.accesso in localStorage.
        WebStorage.getInstance().deleteAllData()
        webView.clearCache(true)
        // removeAllCookies è asincrona: il resto va fatto nel suo callback.
        CookieManager.getInstance().removeAllCookies {
            // Flushes so the emptied cookie store is persisted before the page loads again.
            CookieManager.getInstance().flush()
            futmagoAttivo = false
            // If the page was never opened, nothing is loaded, but fatto is still called.
            if (aperta) webView.loadUrl(INDIRIZZO_WEB_APP)
            fatto()
        }
    }

    /** Script d'inizio documento: passa alla pagina l'accesso salvato dall'app e
     *  avvisa l'app quando la pagina lo scrive o lo toglie. */
    private fun scriptAccesso(json: String?): String = """
        (function () {
          if (location.hostname !== 'www.ea.com') return;
          try {
            document.documentElement.setAttribute('data-futmago-veicolo', 'app-android');
            var dallApp = ${if (json == null) "null" else stringaJS(json)};
            if (dallApp === null) localStorage.removeItem('futmago.accesso');
            else localStorage.setItem('futmago.accesso', dallApp);
            var scrivi = Storage.prototype.setItem, togli = Storage.prototype.removeItem;
            var avvisa = function (v) {
              try { window.futmagoAccesso.postMessage(v); } catch (e) {}
            };
            Storage.prototype.setItem = function (k, v) {
              scrivi.apply(this, arguments);
              if (this === window.localStorage && k === 'futmago.accesso') avvisa(String(v));
            };
            Storage.prototype.removeItem = function (k) {
              togli.apply(this, arguments);
              if (this === window.localStorage && k === 'futmago.accesso') avvisa('');
            };
          } catch (e) {}
        })();
        """.trimIndent()

    /** Avvolge il sorgente perché parta solo nella web app, a DOM pronto. Il
     *  sorgente resta esattamente quello ricevuto. */
    private fun scriptFutmago(sorgente: String) =
        "if (location.hostname === 'www.ea.com' && location.pathname.indexOf('ultimate-team/web-app') !== -1) {\n" +
            "(function () {\n" +
            "var avvia = function () {\n" +
            sorgente +
            "\n};\n" +
            "if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', avvia, { once: true });\n" +
            "else avvia();\n" +
            "})();\n" +
            "}\n"

    /**
     * A one-element JSONArray serializes as ["..."], and dropping the brackets leaves a quoted,
     * escaped string literal that is valid JavaScript. For example, a"b becomes ["a\"b"] and then
     * "a\"b".
     */
    private fun stringaJS(testo: String): String = JSONArray().put(testo).toString().run {
        substring(1, length - 1)
    }

    private fun registraMisure() {
        webView.evaluateJavascript(
            "JSON.stringify({w:innerWidth,h:innerHeight,corpo:document.body&&[document.body.clientWidth,document.body.clientHeight],orizzontale:matchMedia('(orientation: landscape)').matches,classi:document.body&&document.body.className,ruota:Array.prototype.some.call(document.querySelectorAll('.ea-dialog-view-type--rotate'),function(d){return d.getClientRects().length>0}),pronta:Array.prototype.some.call(document.querySelectorAll('button,a,[role=button]'),function(b){var q=b.getBoundingClientRect();return /^\\s*(login|accedi)\\s*$/i.test(b.textContent)&&q.height>0&&q.top>=0&&q.bottom<=innerHeight}),testo:(document.body?document.body.innerText:'').replace(/\\s+/g,' ').slice(0,200)})"
        ) { valore ->
            Log.i("FUTMAGO", "misure della pagina $valore")
            // The callback value is the JSON string of a JSON string, so inner quotes arrive
            // escaped as \".
            chiedeRotazione = valore.contains("\\\"ruota\\\":true")
            paginaPronta = valore.contains("\\\"pronta\\\":true")
            // Up to 30 rounds 2 seconds apart, about one minute; it stops as soon as a login
            // button is visible.
            if (!paginaPronta && ++giriMisure < 30) {
                principale.postDelayed({ registraMisure() }, 2_000)
            }
        }
    }

    /** Riprove del controllo di FUTMAGO nella pagina: al massimo 20, una al secondo. */
    private var tentativi = 0

    private fun controllaFutmago() {
        // Drops any pending check so that restarting after a new page load never leaves two chains
        // running.
        principale.removeCallbacks(controllo)
        tentativi = 0
        principale.post(controllo)
    }

    private val controllo = object : Runnable {
        override fun run() {
            // evaluateJavascript returns the result JSON-encoded, so typeof yields "\"function\""
            // including the quotes.
            webView.evaluateJavascript("typeof window.__futmagoDiagnosi") { valore ->
                if (valore == "\"function\"") {
                    futmagoAttivo = true
                    // Solo in prova si misura la pagina.
                    if (Api.modoProva) {
                        giriMisure = 0
                        principale.postDelayed({ registraMisure() }, 2_000)
                    }
                } else if (++tentativi < 20) {
                    // At most 20 tries one second apart; after that futmagoAttivo stays false.
                    principale.postDelayed(this, 1_000)
                }
            }
        }
    }

    /**
     * Used both for the first WebView and to replace one whose render process died.
     */
    private fun nuovaWebView(): WebView = WebView(contesto).apply {
        setBackgroundColor(Tema.nero.toArgb())
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setSupportMultipleWindows(false)
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.userAgentString =
            settings.userAgentString.replace("; wv", "").replace(Regex("Version/\\S+ "), "")
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        webViewClient = Cliente()
        webChromeClient = WebChromeClient()
        // Without this feature window.futmagoAccesso does not exist, the postMessage in the page
        // fails silently, and accessoCambiato is never called.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                this, "futmagoAccesso", setOf(ORIGINE_EA),
            ) { _, messaggio, _, _, _ ->
                messaggio.data?.let {
                    // Null message data is ignored; removal arrives as an empty string.
                    principale.post { accessoCambiato(it); registraAccesso(it.ifEmpty { null }) }
                }
            }
        }
    }

    /** Gli script preparati passano l'accesso che la pagina ha scritto o tolto,
     *  così una ricarica non rimette quello di prima. */
    private fun registraAccesso(accessoJSON: String?) {
        val scriptDellAccesso = scriptAccesso(accessoJSON)
        scriptDiRiserva = scriptDiRiserva?.copy(first = scriptDellAccesso)
        if (script.isEmpty()) return
        for (vecchio in script) vecchio.remove()
        script.clear()
        aggiungiScript(scriptDellAccesso)
    }

    private fun aggiungiScript(scriptDellAccesso: String) {
        // Solo su www.ea.com; prima l'accesso, poi lo script FUTMAGO.
        script += WebViewCompat.addDocumentStartJavaScript(
            webView,
            scriptDellAccesso,
            setOf(ORIGINE_EA),
        )
        if (scriptDiFutmago.isNotEmpty()) {
            script += WebViewCompat.addDocumentStartJavaScript(webView, scriptDiFutmago, setOf(ORIGINE_EA))
        }
    }

    /** Versione della WebView di sistema se più vecchia di [WEBVIEW_MINIMA],
     *  altrimenti `null`. */
    val webViewVecchia: String? by lazy {
        val pacchettoDiWebView = WebViewCompat.getCurrentWebViewPackage(contesto)
        // A versionName such as "108.0.5359.128" gives 108, which is below 110, so the full string
        // is returned. "120.0.1" or an unparsable version gives null.
        pacchettoDiWebView?.versionName?.substringBefore('.')?.toIntOrNull()
            ?.takeIf { it < WEBVIEW_MINIMA }
            ?.let { pacchettoDiWebView.versionName }
    }

    private inner class Cliente : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView, richiesta: WebResourceRequest,
        ): Boolean {
            val uri = richiesta.url
            val ospite = uri.host.orEmpty()
            val protocollo = uri.scheme.orEmpty()
            // Only http and https load inside the WebView; any other scheme not listed here is
            // dropped.
            return when {
                // Matches the domain itself and its subdomains.
                ospite == "weltenia.com" || ospite.endsWith(".weltenia.com") -> {
                    if (uri.path?.contains("premium") == true) {
                        apriPremium()
                    } else {
                        apriFuori(uri)
                    }
                    true
                }
                // I pagamenti si aprono fuori dalla WebView.
                listOf("stripe.com", "stripe.network", "paypal.com")
                    .any { ospite == it || ospite.endsWith(".$it") } -> {
                    apriFuori(uri)
                    true
                }
                protocollo == "http" || protocollo == "https" -> false
                protocollo in listOf("mailto", "tel", "sms") -> {
                    apriFuori(uri)
                    true
                }
                else -> true
            }
        }

        override fun onRenderProcessGone(
            view: WebView, dettagli: RenderProcessGoneDetail?,
        ): Boolean {
            // Returning true keeps the app alive; the dead WebView must not be used again.
            futmagoAttivo = false
            // Gli script erano legati alla WebView morta: se ne crea una nuova.
            script.clear()
            val morta = webView
            // The new WebView is published before the old one is detached and destroyed, so
            // observers of webView switch to it.
            webView = nuovaWebView()
            (morta.parent as? ViewGroup)?.removeView(morta)
            morta.destroy()
            // A null signature forces the next mostra to register the scripts again, and aperta
            // false lets apri load the URL.
            firmaCaricata = null
            aperta = false
            return true
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            aggiornaLoginEA(url)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            aggiornaLoginEA(url)
            if (url?.let { Uri.parse(it).host } != "www.ea.com") return
            // Senza DOCUMENT_START_SCRIPT gli script si eseguono qui.
            scriptDiRiserva?.let { (accesso, futmago) ->
                view.evaluateJavascript(accesso, null)
                if (futmago.isNotEmpty()) view.evaluateJavascript(futmago, null)
            }
            controllaFutmago()
        }
    }

    private fun aggiornaLoginEA(url: String?) {
        val ospite = url?.let { Uri.parse(it).host }.orEmpty()
        // A null or unparsable URL gives an empty host, so the result is false.
        suLoginEA = ospite.endsWith("ea.com") && ospite != "www.ea.com"
    }

    private fun apriFuori(uri: Uri) {
        // A missing handling activity is ignored.
        runCatching {
            contesto.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    fun aggiornaWebView() {
        val pacchetto = WebViewCompat.getCurrentWebViewPackage(contesto)?.packageName
            ?: "com.google.android.webview"
        val mercato = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pacchetto"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { contesto.startActivity(mercato) }
            .onFailure {
                apriFuori(Uri.parse("https://play.google.com/store/apps/details?id=$pacchetto"))
            }
    }
}
