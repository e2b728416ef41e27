package ke.co.inuabiz.companion

import android.content.Context
import android.provider.Telephony
import java.util.Locale

/**
 * Reads the SMS inbox for MPESA messages received since a date. Requires the READ_SMS
 * runtime permission; a denied permission yields no rows (catch-up then does nothing
 * and the live receiver continues to work).
 *
 * Only rows whose sender address looks like MPESA are returned, so unrelated SMS
 * threads never reach the server.
 */
object InboxScan {

    /** An SMS from the phone's own inbox, as catch-up reads it. */
    data class InboxSms(val body: String, val sender: String?, val date: Long)

    fun recentMpesa(
        context: Context,
        sinceMillis: Long,
        limit: Int = 80,
    ): List<InboxSms> {
        val out = ArrayList<InboxSms>()
        // Any query failure, including a denied READ_SMS permission, gives an empty list instead
        // of an exception.
        val cursor = try {
            context.contentResolver.query(
                Telephony.Sms.Inbox.CONTENT_URI,
                arrayOf("body", "address", "date"),
                "date > ?",
                arrayOf(sinceMillis.toString()),
                "date DESC",
            )
        } catch (_: Exception) {
            return emptyList()
        } ?: return emptyList()

        cursor.use { c ->
            val bodyIx = c.getColumnIndex("body")
            val addrIx = c.getColumnIndex("address")
            val dateIx = c.getColumnIndex("date")
            // limit counts only kept rows. With date DESC that means the newest 80 MPESA messages
            // in the window.
            while (c.moveToNext() && out.size < limit) {
                val sender = if (addrIx >= 0) c.getString(addrIx) else null
                // The sender is checked before the body is read, so non-MPESA bodies are never
                // copied out.
                if (!looksLikeMpesa(sender)) continue
                val body = if (bodyIx >= 0) c.getString(bodyIx).orEmpty() else ""
                if (body.isBlank()) continue
                val date = if (dateIx >= 0) c.getLong(dateIx) else 0L
                out.add(InboxSms(body, sender, date))
            }
        }
        return out
    }

    /** True when the sender address, uppercased without spaces, contains "MPESA" or "M-PESA". */
    internal fun looksLikeMpesa(address: String?): Boolean {
        // Locale.ROOT keeps uppercasing the same whatever the device locale is. "m pesa" becomes
        // "MPESA". "M-Pesa" becomes "M-PESA", which does not contain "MPESA", so both checks are
        // needed.
        val upper = address.orEmpty().uppercase(Locale.ROOT).replace(" ", "")
        return upper.contains("MPESA") || upper.contains("M-PESA")
    }
}
