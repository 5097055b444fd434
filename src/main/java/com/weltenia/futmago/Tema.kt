package com.weltenia.futmago

import android.graphics.Typeface
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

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
