package ke.co.inuabiz.companion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import kotlin.concurrent.thread

/** Takes each M-PESA SMS as it arrives and delivers it live ([CatchUp.deliver]). */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        val first = parts?.firstOrNull() ?: return
        val sender = first.originatingAddress
        if (!InboxScan.looksLikeMpesa(sender)) return
        // Unpaired: catch-up picks the message up from the inbox after pairing.
        val token = CompanionPrefs(context).token ?: return
        val body = parts.joinToString("") { it.messageBody.orEmpty() }
        val pending = goAsync()
        thread(name = "inuabiz-sms") {
            try {
                CatchUp.deliver(context, token, body, sender, first.timestampMillis)
            } finally {
                pending.finish()
            }
        }
    }
}
