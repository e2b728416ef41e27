package ke.co.inuabiz.companion

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The companion's state, kept in the app's SharedPreferences so that all of it survives a
 * restart: the paired token, the last times, the retry queue and the posted receipts.
 */
class CompanionPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("companion", Context.MODE_PRIVATE)

    /** An SMS whose POST failed, kept to retry. */
    data class QueuedSms(val body: String, val sender: String?, val at: Long)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    var lastSmsAt: Long
        get() = prefs.getLong("lastSmsAt", 0L)
        set(value) = prefs.edit().putLong("lastSmsAt", value).apply()

    var lastCatchUpAt: Long
        get() = prefs.getLong("lastCatchUpAt", 0L)
        set(value) = prefs.edit().putLong("lastCatchUpAt", value).apply()

    var lastUpdateCheckAt: Long
        get() = prefs.getLong("lastUpdateCheckAt", 0L)
        set(value) = prefs.edit().putLong("lastUpdateCheckAt", value).apply()

    var lastPromptedVersionCode: Int
        get() = prefs.getInt("lastPromptedVersionCode", 0)
        set(value) = prefs.edit().putInt("lastPromptedVersionCode", value).apply()

    var lastNotifiedVersionCode: Int
        get() = prefs.getInt("lastNotifiedVersionCode", 0)
        set(value) = prefs.edit().putInt("lastNotifiedVersionCode", value).apply()

    fun queuedSms(): List<QueuedSms> {
        val array = JSONArray(prefs.getString("queue", "[]"))
        return (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            QueuedSms(item.getString("body"), item.optString("sender").ifEmpty { null }, item.getLong("at"))
        }
    }

    /** Queues a message once: one already queued with the same body, sender and time is kept as it is. */
    fun enqueueFailedSms(body: String, sender: String?, at: Long) = synchronized(CompanionPrefs::class.java) {
        val queued = queuedSms()
        val sms = QueuedSms(body, sender, at)
        if (sms !in queued) replaceQueue(queued + sms)
    }

    fun replaceDrained(drained: List<QueuedSms>, remaining: List<QueuedSms>) = synchronized(CompanionPrefs::class.java) {
        replaceQueue(remaining + (queuedSms() - drained))
    }

    fun replaceQueue(list: List<QueuedSms>) {
        val array = JSONArray()
        list.forEach { array.put(JSONObject().put("body", it.body).put("sender", it.sender).put("at", it.at)) }
        prefs.edit().putString("queue", array.toString()).apply()
    }

    fun markReceiptPosted(receipt: String) {
        prefs.edit().putStringSet("receipts", receipts() + receipt).apply()
    }

    fun wasReceiptPosted(receipt: String): Boolean = receipt in receipts()

    private fun receipts(): Set<String> = prefs.getStringSet("receipts", emptySet()).orEmpty()
}
