/*
 * Reads two system properties and runs each action through the shared ProvaApp helpers. It then
 * dumps the screen's semantic texts and a bitmap of the window.
 */
package com.weltenia.futmago

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * L'avvio dell'app qui: MainActivity sotto Robolectric, con il server di prova (stubs/) acceso
 * accanto. Esegue le azioni di -Dazioni ("Testo da toccare;Etichetta=testo da scrivere", dove
 * "Codice=?" scrive il codice che il server ha mandato), poi stampa i testi dello schermo e ne
 * salva l'immagine in target/schermo.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Avvio : ProvaApp() {

    @Test
    fun avvia() {
        // "extra" is a comma-separated list; each non-blank name becomes a boolean intent extra
        // set to true.
        avvia(*System.getProperty("extra", "").split(",").filter { it.isNotBlank() }.toTypedArray())
        for (azione in System.getProperty("azioni", "").split(";").filter { it.isNotBlank() }) {
            // limit = 2 keeps any further "=" inside the text to type. An action without "=" has a
            // null text and becomes a tap.
            val (cosa, testo) = azione.split("=", limit = 2).let { it[0] to it.getOrNull(1) }
            when {
                testo == null -> { mostra(cosa); tocca(cosa) }
                else -> { mostra(cosa); scrivi(cosa, if (testo == "?") server.codici.values.last() else testo) }
            }
            // Waits for idle, gives half a second to work off the main thread such as server
            // calls, then waits for idle again before the next action.
            schermo.waitForIdle()
            Thread.sleep(500)
            schermo.waitForIdle()
        }
        val campi = SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)
        // The unmerged tree keeps each text as its own node. A field's typed value is printed in
        // brackets after its label.
        val testi = schermo.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text) or campi, useUnmergedTree = true)
            .fetchSemanticsNodes().map { nodo ->
                listOfNotNull(
                    nodo.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
                    nodo.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" }
                ).joinToString(" ")
            }
        println("--- Lo schermo mostra:\n" + testi.joinToString("\n"))
        scenario!!.onActivity { attivita ->
            val vista = attivita.window.decorView
            // The NATIVE graphics mode lets drawing the decor view into this ARGB bitmap produce
            // real pixels. PNG is lossless, so the quality of 100 has no effect.
            val immagine = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(immagine))
            File("target/schermo.png").outputStream().use { immagine.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("--- Immagine dello schermo: target/schermo.png")
    }
}
