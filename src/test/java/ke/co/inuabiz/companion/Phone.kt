package ke.co.inuabiz.companion

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's SMS store (authority "sms") for the tests and PhoneRun: one in-memory table. */
class InboxProvider : ContentProvider() {
    private val db = SQLiteDatabase.create(null)

    override fun onCreate(): Boolean {
        db.execSQL("CREATE TABLE sms (address TEXT, body TEXT, date INTEGER)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query("sms", projection, selection, args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = uri.also { db.insert("sms", null, values) }
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun shutdown() = db.close()

    companion object {
        fun install(): InboxProvider = Robolectric.setupContentProvider(InboxProvider::class.java, "sms")

        fun add(sender: String, body: String, date: Long) {
            val values = ContentValues().apply { put("address", sender); put("body", body); put("date", date) }
            RuntimeEnvironment.getApplication().contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, values)
        }
    }
}

/** A server on 127.0.0.1: takes SMS for "Bearer [TOKEN]" with [status], offers [release]. */
class TestServer : AutoCloseable {
    val posted = CopyOnWriteArrayList<JSONObject>()
    @Volatile var status = 200
    private val release = """{"versionCode": 6, "versionName": "1.6", "apkUrl": "http://127.0.0.1/c.apk"}"""

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/companion/sms") { ex ->
            val answer = if (ex.requestHeaders.getFirst("Authorization") == "Bearer $TOKEN") status else 401
            if (answer == 200) posted += JSONObject(ex.requestBody.reader().readText())
            ex.sendResponseHeaders(answer, -1)
            ex.close()
        }
        createContext("/downloads/companion-version.json") { ex ->
            val bytes = release.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    init {
        System.setProperty("companion.server", "http://127.0.0.1:${http.address.port}")
    }

    override fun close() = http.stop(0)

    companion object {
        const val TOKEN = "CODE42"
    }
}

/** Runs the main looper until [done] holds or [millis] pass; true when it holds. */
fun waitFor(millis: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return true
}

/** The SMS_RECEIVED broadcast of one SMS from [sender], one 3GPP PDU for each part of [parts]. */
fun smsReceived(sender: String, vararg parts: String): Intent {
    val address = pack7(sender)
    val pdus = parts.map { part ->
        val text = part.toByteArray(Charsets.UTF_16BE)
        ByteArrayOutputStream().apply {
            write(byteArrayOf(0x00, 0x04, ((sender.length * 7 + 3) / 4).toByte(), 0xD0.toByte()))
            write(address)
            write(byteArrayOf(0x00, 0x08, 0x62, 0x21, 0x61, 0x70, 0x00, 0x00, 0x00, text.size.toByte()))
            write(text)
        }.toByteArray()
    }
    return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        .putExtra("pdus", pdus.toTypedArray<Any>())
        .putExtra("format", "3gpp")
}

/** GSM 7-bit packing, for the ASCII letters and digits that a sender name holds. */
private fun pack7(text: String): ByteArray {
    var bits = BigInteger.ZERO
    text.forEachIndexed { i, c -> bits = bits.or(BigInteger.valueOf(c.code.toLong()).shiftLeft(7 * i)) }
    return ByteArray((text.length * 7 + 7) / 8) { bits.shiftRight(8 * it).toByte() }
}
