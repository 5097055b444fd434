/*
 * Draws the whole app screen in Compose from the shared Stato. It shows either a branded header
 * with three tabs, or a full-screen sign-in flow or embedded web page when navigazione.copertura
 * is set. Screens talk only through Stato: they read its fields to render, and they write
 * navigazione, accesso, web and preferenze to act, so a change there recomposes the screen.
 * Network work runs in coroutines from rememberCoroutineScope. Each screen keeps its waiting flag
 * or message in local remembered state until the call ends.
 */
package com.weltenia.futmago

import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

// Tutta l'interfaccia: marchio e schede, oppure la copertura aperta al loro posto.
@Composable
fun Radice(stato: Stato) {
    val navigazione = stato.navigazione
    // The sign-in mode is kept here rather than in Login, so any tab can pick it just before
    // opening the overlay. Login only receives the mode and asks to change it through a callback.
    var modo by remember { mutableStateOf(Modo.ACCEDI) }
    // Shared by Home and the account tab: it picks the mode and opens the sign-in overlay in one
    // step.
    val apriLogin = { scelto: Modo -> modo = scelto; navigazione.copertura = Copertura.LOGIN }
    val fondo = Modifier.fillMaxSize().background(Tema.nero).systemBarsPadding()
    // A non-null overlay replaces the header and tabs entirely. While it is open, the tab content
    // leaves composition and loses its remembered local state, such as a settings message.
    when (navigazione.copertura) {
        Copertura.LOGIN -> Login(stato, modo, fondo) { modo = it }
        Copertura.WEB -> Web(stato, fondo)
        null -> Column(fondo.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Image(painterResource(R.drawable.mago), contentDescription = null, modifier = Modifier.size(40.dp))
                Marchio()
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The selected tab is drawn green and the others grey. Tapping only changes
                // navigazione.scheda, and the body below follows it.
                for ((scheda, nome) in listOf(Scheda.HOME to "Home", Scheda.ACCOUNT to "Account", Scheda.IMPOSTAZIONI to "Impostazioni")) {
                    val scelta = navigazione.scheda == scheda
                    TastoScuro(nome, Modifier.weight(1f), if (scelta) Tema.verde else Tema.grigio) { navigazione.scheda = scheda }
                }
            }
            // weight(1f) gives this body the space left under the header and tabs, and only this
            // part scrolls.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                when (navigazione.scheda) {
                    Scheda.HOME -> Home(stato, apriLogin)
                    Scheda.ACCOUNT -> SchedaAccount(stato, apriLogin)
                    Scheda.IMPOSTAZIONI -> Impostazioni(stato)
                }
            }
        }
    }
}

@Composable
private fun TestoTasto(testo: String) = Text(testo, color = Tema.nero, fontSize = 16.sp, fontWeight = FontWeight.Bold)

/**
 * Home tab: shows whether the script is ready and where it came from, with a button that opens the
 * web page overlay. The sign-in and sign-up buttons appear only while nobody is signed in.
 */
@Composable
private fun Home(stato: Stato, apriLogin: (Modo) -> Unit) {
    val motore = stato.motore
    RiquadroVerde {
        Text("Script FUTMAGO", style = Tema.titolo(20.sp))
        Text(if (motore.pronto) "Pronto" else "In preparazione…", color = if (motore.pronto) Tema.verdeChiaro else Tema.grigio)
        Text("Origine: ${motore.origine}", color = Tema.grigio)
        TastoVerde(azione = { stato.navigazione.copertura = Copertura.WEB }) { TestoTasto("Apri la web app") }
    }
    if (!stato.accesso.entrato) {
        TastoScuro("Accedi") { apriLogin(Modo.ACCEDI) }
        TastoScuro("Registrati", colore = Tema.verde) { apriLogin(Modo.REGISTRATI) }
    }
}

/**
 * A single-line text field in the app's colours. Its label is also the text the tests use to find
 * it.
 */
@Composable
private fun Campo(valore: String, etichetta: String, cambia: (String) -> Unit) = OutlinedTextField(
    valore, cambia, Modifier.fillMaxWidth(), label = { Text(etichetta) }, singleLine = true,
    colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Tema.testo, unfocusedTextColor = Tema.testo, cursorColor = Tema.verde,
        focusedContainerColor = Tema.campo, unfocusedContainerColor = Tema.campo,
        focusedBorderColor = Tema.verde, unfocusedBorderColor = Tema.bordo,
        focusedLabelColor = Tema.verde, unfocusedLabelColor = Tema.grigio
    )
)

/**
 * The sign-in overlay works as a small state machine. EMAIL asks the server to send a code, CODICE
 * sends the email and code, and POSTI_PIENI appears when the account already has the most devices
 * and one must be unlinked. Step, fields and message are remembered inside this composable, so
 * they start again from EMAIL each time the overlay opens.
 */
@Composable
private fun Login(stato: Stato, modo: Modo, fondo: Modifier, cambiaModo: (Modo) -> Unit) {
    val accesso = stato.accesso
    val ambito = rememberCoroutineScope()
    var passo by remember { mutableStateOf(Passo.EMAIL) }
    var email by remember { mutableStateOf("") }
    var codice by remember { mutableStateOf("") }
    var posti by remember { mutableStateOf(emptyList<DispositivoLegato>()) }
    var avviso by remember { mutableStateOf<String?>(null) }
    var attesa by remember { mutableStateOf(false) }
    val chiudi = { stato.navigazione.copertura = null }
    // Signs in with the trimmed email and code. sgancia is empty on the first try, and holds the
    // id of a device to unlink when retried from the full-devices list. Entrato closes the
    // overlay, Errore shows its message, and PostiPieni switches to the list and clears any old
    // message.
    val entra = { sgancia: String ->
        attesa = true
        ambito.launch {
            when (val esito = accesso.entra(email.trim(), codice.trim(), sgancia)) {
                EsitoEntrata.Entrato -> chiudi()
                is EsitoEntrata.Errore -> avviso = esito.messaggio
                is EsitoEntrata.PostiPieni -> { posti = esito.dispositivi; passo = Passo.POSTI_PIENI; avviso = null }
            }
            // Cleared after every outcome, so the buttons are usable again when the step stays
            // open.
            attesa = false
        }
    }
    // The system back button closes the overlay, the same as Chiudi, rather than stepping back
    // through the steps.
    BackHandler { chiudi() }
    Column(fondo.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { Marchio() }
            TastoScuro("Chiudi", Modifier.size(110.dp, 48.dp)) { chiudi() }
        }
        RiquadroVerde {
            Text(if (modo == Modo.ACCEDI) "Accedi" else "Registrati", style = Tema.titolo(24.sp))
            when (passo) {
                Passo.EMAIL -> {
                    Text("Ti mandiamo un codice via email.", color = Tema.grigio)
                    Campo(email, "Email") { email = it }
                    TastoVerde(abilitato = !attesa && email.isNotBlank(), azione = {
                        attesa = true
                        ambito.launch {
                            // chiediCodice gives null on success and a message otherwise. The same
                            // value both shows the error and decides whether to move on to the
                            // code step.
                            avviso = accesso.chiediCodice(email.trim())
                            if (avviso == null) passo = Passo.CODICE
                            attesa = false
                        }
                    }) { TestoTasto("Mandami il codice") }
                }
                Passo.CODICE -> {
                    Text("Scrivi il codice che ti abbiamo mandato a ${email.trim()}.", color = Tema.grigio)
                    Campo(codice, "Codice") { codice = it }
                    // The empty string means there is no device to unlink.
                    TastoVerde(abilitato = !attesa && codice.isNotBlank(), azione = { entra("") }) { TestoTasto("Entra") }
                }
                Passo.POSTI_PIENI -> {
                    Text("Hai già collegato il massimo di dispositivi. Scegline uno da scollegare:", color = Tema.grigio)
                    // These buttons have no enabled flag, so this waiting check stops a second
                    // unlink request while one is running.
                    for (dispositivo in posti) TastoScuro(dispositivo.nome) { if (!attesa) entra(dispositivo.id) }
                }
            }
            avviso?.let { Text(it, color = Tema.rosso) }
        }
        // Switching between sign-in and sign-up goes only through cambiaModo, so the current step
        // and the fields already typed are kept.
        val altro = if (modo == Modo.ACCEDI) Modo.REGISTRATI else Modo.ACCEDI
        TastoScuro(if (altro == Modo.REGISTRATI) "Non hai un account? Registrati" else "Hai già un account? Accedi") { cambiaModo(altro) }
    }
}

/**
 * Account tab. While signed out it offers sign-in and sign-up. Once signed in it shows the email,
 * the plan, the linked devices, and buttons to sign out or delete the account.
 */
@Composable
private fun SchedaAccount(stato: Stato, apriLogin: (Modo) -> Unit) {
    val accesso = stato.accesso
    val ambito = rememberCoroutineScope()
    var avviso by remember { mutableStateOf<String?>(null) }
    var conferma by remember { mutableStateOf(false) }
    if (!accesso.entrato) {
        RiquadroVerde {
            Text("Account", style = Tema.titolo(22.sp))
            Text("Non sei entrato. Entra con la tua email: ti mandiamo un codice.", color = Tema.grigio)
            TastoVerde(azione = { apriLogin(Modo.ACCEDI) }) { TestoTasto("Accedi") }
            TastoScuro("Registrati") { apriLogin(Modo.REGISTRATI) }
        }
    } else {
        RiquadroVerde {
            Text(accesso.email, style = Tema.titolo(20.sp))
            // premiumFinoAl is null or a value passed to Date as milliseconds. Premium with no end
            // reads just "Premium"; otherwise the end is shown as day/month/year, without leading
            // zeros on day and month.
            val fino = accesso.premiumFinoAl
            Text(
                when {
                    !accesso.premium -> "Piano: gratuito"
                    fino == null -> "Piano: Premium"
                    else -> "Piano: Premium fino al " + SimpleDateFormat("d/M/yyyy", Locale.ITALY).format(Date(fino))
                },
                color = if (accesso.premium) Tema.verdeChiaro else Tema.grigio
            )
            TastoVerde(azione = { stato.web.apriPremium() }) { TestoTasto(if (accesso.premium) "Gestisci Premium" else "Passa a Premium") }
        }
        Pannello {
            Text("Dispositivi collegati", Modifier.padding(14.dp), color = Tema.grigio)
            // Devices come from the raw account JSON. A missing array draws no rows, entries that
            // aren't objects are skipped, and a device without a name shows as "Dispositivo".
            val dispositivi = accesso.stato.optJSONArray("dispositivi")
            for (indice in 0 until (dispositivi?.length() ?: 0)) {
                val voce = dispositivi?.optJSONObject(indice) ?: continue
                // The entry whose id equals the account JSON's own "dispositivo" field is marked
                // as this phone.
                val questo = if (voce.optString("id") == accesso.stato.optString("dispositivo")) " (questo telefono)" else ""
                Text(voce.optString("nome", "Dispositivo") + questo, Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp), color = Tema.testo)
            }
        }
        TastoScuro("Esci") { ambito.launch { accesso.esci() } }
        // Deleting takes two taps, and the first one only swaps in the confirm button. After the
        // request, the button returns to its first state, and any message from elimina stays shown
        // below it.
        if (!conferma) TastoScuro("Elimina account", colore = Tema.rosso) { conferma = true }
        else TastoScuro("Conferma: elimina l'account per sempre", colore = Tema.rosso) {
            ambito.launch { avviso = accesso.elimina(); conferma = false }
        }
        avviso?.let { Text(it, color = Tema.rosso) }
    }
}

/**
 * Web page overlay: a bar with back, reload and close, a status line, and the controller's WebView
 * embedded through AndroidView.
 */
@Composable
private fun Web(stato: Stato, fondo: Modifier) {
    val web = stato.web
    val chiudi = { stato.navigazione.copertura = null }
    // Back first moves through the page history. Only when web.indietro() reports nothing left
    // does it close the overlay.
    val indietro = { if (!web.indietro()) chiudi() }
    // Hands the page the current script and access only when the WebView instance or the script
    // readiness changes, not on every recomposition.
    LaunchedEffect(web.webView, stato.motore.pronto) {
        web.mostra(stato.motore.sorgente, stato.accesso.token, stato.accesso.jsonPerPagina)
    }
    BackHandler { indietro() }
    Column(fondo) {
        Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TastoScuro("Indietro", Modifier.weight(1f)) { indietro() }
            TastoScuro("Ricarica", Modifier.weight(1f)) { web.ricarica() }
            TastoScuro("Chiudi", Modifier.weight(1f)) { chiudi() }
        }
        // Parts that are null drop out, so the line holds one to three parts joined by a middle
        // dot.
        val stati = listOfNotNull(
            if (web.futmagoAttivo) "FUTMAGO attivo" else "FUTMAGO non ancora attivo",
            "Accesso EA in corso".takeIf { web.suLoginEA },
            "Pagina pronta".takeIf { web.paginaPronta }
        )
        Text(stati.joinToString(" · "), Modifier.padding(horizontal = 12.dp), color = if (web.futmagoAttivo) Tema.verde else Tema.grigio, fontSize = 13.sp)
        // Compared with true so that null counts the same as false.
        if (web.chiedeRotazione == true) {
            Text("La pagina chiede di ruotare il telefono: giralo in orizzontale.", Modifier.padding(horizontal = 12.dp), color = Tema.rosso)
        }
        // key builds a new AndroidView when the controller hands over another WebView instance, so
        // factory runs again for it.
        key(web.webView) {
            // A View can have only one parent. factory therefore detaches the WebView from any
            // earlier parent before Compose adds it, for example when the overlay is opened again
            // with the same instance.
            AndroidView(
                factory = { web.webView.also { (it.parent as? ViewGroup)?.removeView(it) } },
                modifier = Modifier.fillMaxSize().padding(top = 8.dp)
            )
        }
    }
}

/**
 * The whole row is one toggleable with the switch role. The Switch gets a null callback, so taps
 * on it go through the row and there is a single target.
 */
@Composable
private fun Interruttore(testo: String, acceso: Boolean, cambia: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(acceso, role = Role.Switch, onValueChange = cambia).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(testo, Modifier.weight(1f), color = Tema.testo)
        Switch(acceso, null, colors = SwitchDefaults.colors(
            checkedThumbColor = Tema.nero, checkedTrackColor = Tema.verde,
            uncheckedThumbColor = Tema.grigio, uncheckedTrackColor = Tema.campo, uncheckedBorderColor = Tema.bordo
        ))
    }
}

@Composable
private fun Impostazioni(stato: Stato) {
    val preferenze = stato.preferenze
    val motore = stato.motore
    val web = stato.web
    val ambito = rememberCoroutineScope()
    var aggiornamento by remember { mutableStateOf<String?>(null) }
    var uscitoDaEA by remember { mutableStateOf(false) }
    Pannello {
        Interruttore("Apri la web app all'avvio", preferenze.apriAllAvvio, preferenze::cambiaApriAllAvvio)
        Interruttore("Segnalazioni di errore", preferenze.segnalazioni, preferenze::cambiaSegnalazioni)
    }
    RiquadroVerde {
        Text("Script FUTMAGO", style = Tema.titolo(20.sp))
        Text("Origine: ${motore.origine}", color = Tema.grigio)
        // The status text doubles as the busy flag. The button stays disabled while the text
        // equals this string, and the result message replaces it when scarica() ends.
        val inCorso = "Aggiornamento in corso…"
        TastoVerde(abilitato = aggiornamento != inCorso, azione = {
            aggiornamento = inCorso
            ambito.launch {
                aggiornamento = if (motore.scarica()) "Script aggiornato." else "Aggiornamento non riuscito: il sito non risponde."
            }
        }) { TestoTasto("Aggiorna lo script ora") }
        aggiornamento?.let { Text(it, color = Tema.testo) }
    }
    // esciDaEA takes a callback that sets the confirmation flag, and the flag stays false until
    // that callback runs.
    TastoScuro("Esci da EA nella web app") { web.esciDaEA { uscitoDaEA = true } }
    if (uscitoDaEA) Text("Sei uscito da EA: dati, cache e cookie della web app cancellati.", color = Tema.verdeChiaro)
    // Non-null only when the system WebView is reported too old, holding its version; null hides
    // both the warning and the update button.
    web.webViewVecchia?.let { versione ->
        Text("La WebView di sistema ($versione) è vecchia: serve almeno la ${ControlloreWeb.WEBVIEW_MINIMA}.", color = Tema.rosso)
        TastoScuro("Aggiorna la WebView") { web.aggiornaWebView() }
    }
}
