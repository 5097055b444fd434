package com.weltenia.futmago

import android.graphics.Typeface
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every colour is ARGB with alpha FF, so all are fully opaque.
 */
object Tema {
    val nero = Color(0xFF050505)
    val verde = Color(0xFF39FF14)
    val testo = Color(0xFFF2F5F7)
    val grigio = Color(0xFFA8B4BF)
    val grigioScuro = Color(0xFF8592A0)
    val scheda = Color(0xFF11161C)
    val bordo = Color(0xFF222C36)
    val riquadro = Color(0xFF0B120A)
    val bordoVerde = Color(0xFF23401B)
    val rosso = Color(0xFFFF9A9A)
    val verdeChiaro = Color(0xFFB9F5A8)
    val campo = Color(0xFF07090B)

    // Font dei titoli: il tipo condensato di Android, senza caricare file esterni.
    private val condensato = FontFamily(Typeface.create("sans-serif-condensed", Typeface.BOLD))

    /**
     * Only the size varies. Colour, bold weight and the condensed system family are fixed, e.g.
     * titolo(24.sp).
     */
    fun titolo(dimensione: TextUnit) = TextStyle(
        color = testo, fontSize = dimensione, fontWeight = FontWeight.Bold, fontFamily = condensato
    )
}

// Questo file contiene il DESIGN della grafica: i tasti, i riquadri e
// il marchio "FUTMAGO". I colori usati qui vengono tutti da `Tema`.

/**
 * Il marchio dell'app: "FUT" in verde e "MAGO" nel colore del testo.
 *
 * @Composable davanti a `fun` = questa funzione disegna qualcosa.
 *
 * I "parametri" scritti tra parentesi rotonde sono come le opzioni:
 *  - `dimensione` = quanto è grande la scritta. Se non gliela diamo,
 *    usa il valore dopo `=` (26 sp, una dimensione predefinita).
 *
 * Non restituiamo nulla (`: Unit`, implicito) perché serve solo a DISEGNARE.
 */
@Composable
fun Marchio(dimensione: TextUnit = 26.sp) {
    Text(
        text = buildAnnotatedString {
            // Both spans share one Text, so they sit on the same baseline at the same size. The
            // span colours override any colour in the title style.
            withStyle(SpanStyle(color = Tema.verde)) { append("FUT") }
            withStyle(SpanStyle(color = Tema.testo)) { append("MAGO") }
        },
        // lo stile del titolo, alla dimensione scelta
        style = Tema.titolo(dimensione)
    )
}

/**
 * Il tasto principale: una scatola verde, cliccabile, larga tutta.
 *
 * Cosa "riceve" dall'esterno (i parametri, dopo le parentesi):
 *  - `modifier` = istruzioni di misura/forma.
 *  - `abilitato` = se true il tasto si può premere; se false è spento.
 *  - `azione` = una FUNZIONE che verrà collegata al click.
 *  - `contenuto` = cosa ci METTIAMO DENTRO: una icona OPPURE un testo.
 */
@Composable
fun TastoVerde(
    modifier: Modifier = Modifier,
    abilitato: Boolean = true,
    azione: () -> Unit,
    contenuto: @Composable () -> Unit
) {
    // `Box` = una scatola vuota. Ci "incolliamo" modifier +
    // sfondo + forma + azione, e nel centro mettiamo cosa dovrà apparire.
    Box(
        // `.` significa "prendi questa cosa e aggiungi in catena". Le modifiche
        // vengono eseguite sul "modifier" che ho ricevuto dall'esterno
        modifier = modifier
            .fillMaxWidth()                  // larghezza piena
            .heightIn(min = 56.dp)           // altezza minima 56 punti
            .clip(RoundedCornerShape(16.dp))  // bordi arrotondati di 16
            // copy(alpha) rende il verde trasparente se il tasto è spento
            .background(Tema.verde.copy(alpha = if (abilitato) 1f else 0.5f))
            .clickable(enabled = abilitato, onClick = azione),
        contentAlignment = Alignment.Center  // contenuto centrato nella scatola
    ) {
        // The 0.5 alpha touches only the background, so a disabled button's icon or text keeps
        // full opacity unless it fades itself.
        contenuto()
    }
}

/**
 * Il tasto "scuro" per le scelte.
 *
 * `titolo: String` e' obbligatorio (non ha =) = "devi dirmi che nome ha".
 */
@Composable
fun TastoScuro(
    titolo: String,
    modifier: Modifier = Modifier,
    colore: Color = Tema.testo,
    azione: () -> Unit
) {
    // Clip comes before background and clickable, so both the faint white fill and the click
    // ripple stay inside the rounded corners. The border uses the same 12 dp shape so it follows
    // that outline. There is no disabled state here, so the box is always clickable.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.03f))
            .border(1.dp, Tema.bordo, RoundedCornerShape(12.dp))
            .clickable(onClick = azione),
        contentAlignment = Alignment.Center
    ) {
        // heightIn sets only a minimum, so a long title that wraps makes the button taller instead
        // of being cut.
        Text(
            text = titolo,
            color = colore,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Il "riquadro verde" con bordo arrotondato.
 *
 * @Composable = FUNZIONE DI DISEGNO. Parte con @. Dice "dipingi qualcosa".
 *
 * `modifier: Modifier = Modifier` = parametro con VALORE PREDEFINITO.
 * Il segno `=` dice "se non mi passano niente, uso questo".
 * `Modifier` da solo e' il Modifier vuoto
 */
@Composable
fun RiquadroVerde(
    modifier: Modifier = Modifier,
    contenuto: @Composable ColumnScope.() -> Unit    // una funzione composable per disegnare cosa va dentro
) {
    // Padding comes last in the chain, so the inner space sits inside the border and the
    // background covers it. The top is 26 dp and the other sides 20 dp. spacedBy puts 18 dp only
    // between children, never before the first or after the last.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Tema.riquadro)
            .border(1.dp, Tema.bordoVerde, RoundedCornerShape(24.dp))
            .padding(start = 20.dp, top = 26.dp, end = 20.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The ColumnScope receiver lets children use Column-only modifiers such as weight or
        // align.
        contenuto()
    }
}

/**
 * Un pannello con bordo arrotondato.
 */
@Composable
fun Pannello(
    modifier: Modifier = Modifier,
    contenuto: @Composable ColumnScope.() -> Unit
) {
    // There is no padding here, unlike RiquadroVerde, so children touch the border unless they add
    // their own.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Tema.scheda)
            .border(1.dp, Tema.bordo, RoundedCornerShape(14.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        contenuto()
    }
}
