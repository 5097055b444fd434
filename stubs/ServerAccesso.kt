// Stand-in for the account server (sign-in by email code, linked devices, billing), which this
// project does not have. It keeps everything in memory on 127.0.0.1, prints each code on the
// console, and every plan stays unpaid unless a test's own call to paga() sets it.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class ServerAccesso(porta: Int = 0) {

    private class Account(val riferimento: String) {
        val dispositivi = LinkedHashMap<String, String>()
        var pagatoFinoAl = 0L
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0)
    private val caso = SecureRandom()
    private val account = HashMap<String, Account>()
    private val sessioni = HashMap<String, Pair<String, String>>()

    /** L'ultimo codice mandato a ogni email, finché un accesso non riesce. */
    val codici = ConcurrentHashMap<String, String>()

    val indirizzo get() = "http://127.0.0.1:${server.address.port}"

    fun avvia(): ServerAccesso {
        server.createContext("/") { scambio ->
            val richiesta = runCatching { JSONObject(scambio.requestBody.bufferedReader().readText()) }.getOrElse { JSONObject() }
            val (stato, corpo) = synchronized(this) { rispondi(scambio.requestURI.path, richiesta) }
            val byte = corpo.toString().toByteArray()
            scambio.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            scambio.sendResponseHeaders(stato, byte.size.toLong())
            scambio.responseBody.use { it.write(byte) }
        }
        server.start()
        return this
    }

    fun ferma() = server.stop(0)

    /** Solo per i test: segna pagato il piano dell'account fino a quell'istante. */
    @Synchronized
    fun paga(email: String, finoAl: Long) {
        account.getValue(email).pagatoFinoAl = finoAl
    }

    private fun esadecimale(byte: Int) = ByteArray(byte).also { caso.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun errore(stato: Int, codice: String) = stato to JSONObject().put("ok", false).put("errore", codice)

    private fun ok() = JSONObject().put("ok", true)

    private fun elenco(conto: Account) = JSONArray().apply {
        for ((id, nome) in conto.dispositivi) put(JSONObject().put("id", id).put("nome", nome))
    }

    private fun abbonamento(conto: Account) = JSONObject()
        .put("stato", if (conto.pagatoFinoAl > 0) "attivo" else "nessuno")
        .put("pagatoFinoAl", conto.pagatoFinoAl)
        .put("riferimento", conto.riferimento)
        .put("rinnovo", "automatico")

    private fun scollega(conto: Account, dispositivo: String) {
        conto.dispositivi.remove(dispositivo)
        sessioni.values.removeIf { it.second == dispositivo && account[it.first] === conto }
    }

    private fun rispondi(percorso: String, richiesta: JSONObject): Pair<Int, JSONObject> {
        val email = richiesta.optString("email").trim().lowercase()
        val sessione = sessioni[richiesta.optString("token")]
        return when (percorso) {
            "/v1/accesso/codice" -> {
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) return errore(400, "email-non-valida")
                val codice = "%06d".format(caso.nextInt(1_000_000))
                codici[email] = codice
                println("[server di prova] codice per $email: $codice")
                200 to ok()
            }
            "/v1/accesso/entra" -> {
                if (codici[email] != richiesta.optString("codice").trim()) {
                    return errore(400, "codice-errato")
                }
                val conto = account.getOrPut(email) { Account("rif-" + esadecimale(4)) }
                val dispositivo = richiesta.optJSONObject("dispositivo") ?: JSONObject()
                val id = dispositivo.optString("id")
                richiesta.optString("sgancia").takeIf { it.isNotEmpty() }?.let { scollega(conto, it) }
                if (id !in conto.dispositivi && conto.dispositivi.size >= POSTI) {
                    val (stato, corpo) = errore(409, "troppi-dispositivi")
                    return stato to corpo.put("dispositivi", elenco(conto))
                }
                conto.dispositivi[id] = dispositivo.optString("nome", "Dispositivo")
                codici.remove(email)
                val token = esadecimale(24)
                sessioni[token] = email to id
                200 to ok().put("token", token).put("riferimento", conto.riferimento)
                    .put("abbonamento", abbonamento(conto)).put("dispositivi", elenco(conto))
            }
            "/v1/accesso/stato" -> {
                val conto = sessione?.let { account[it.first] } ?: return errore(401, "non-entrato")
                200 to ok().put("email", sessione.first).put("riferimento", conto.riferimento)
                    .put("abbonamento", abbonamento(conto)).put("dispositivi", elenco(conto))
            }
            "/v1/accesso/esci" -> {
                sessione?.let { (chi, id) -> account[chi]?.let { scollega(it, id) } }
                200 to ok()
            }
            "/v1/accesso/elimina" -> {
                if (sessione == null) return errore(401, "non-entrato")
                account.remove(sessione.first)
                sessioni.values.removeIf { it.first == sessione.first }
                200 to ok()
            }
            else -> errore(404, "sconosciuto")
        }
    }

    companion object {
        /** Quanti dispositivi un account può tenere collegati. */
        const val POSTI = 3
    }
}
