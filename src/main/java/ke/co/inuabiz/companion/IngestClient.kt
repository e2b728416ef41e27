package ke.co.inuabiz.companion

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** How the server took one SMS. */
enum class IngestResult { Ok, Unauthorized, Retry }

/** POSTs SMS to the paired server. */
object IngestClient {
    /** The server; the system property companion.server points the companion at another one. */
    val server: String get() = System.getProperty("companion.server", "https://acme.example")

    fun postSms(token: String, body: String, sender: String?, receivedAtMillis: Long): IngestResult = try {
        val conn = (URL("$server/api/companion/sms").openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }
        val json = JSONObject().put("body", body).put("sender", sender).put("receivedAt", receivedAtMillis)
        conn.outputStream.use { it.write(json.toString().toByteArray()) }
        val code = conn.responseCode
        conn.disconnect()
        when (code) {
            in 200..299 -> IngestResult.Ok
            401, 403 -> IngestResult.Unauthorized
            else -> IngestResult.Retry
        }
    } catch (_: Exception) {
        IngestResult.Retry
    }
}
