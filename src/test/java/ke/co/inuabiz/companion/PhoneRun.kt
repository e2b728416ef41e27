package ke.co.inuabiz.companion

import android.app.NotificationManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Runs the companion on Robolectric's stand-in phone, as the README says; not a test. */
@RunWith(RobolectricTestRunner::class)
class PhoneRun {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = CompanionPrefs(app)
        InboxProvider.install()
        for (line in File(System.getProperty("phone.inbox")).readLines().filter { it.isNotBlank() }) {
            val (sender, minutes, body) = line.split("|", limit = 3)
            InboxProvider.add(sender, body, System.currentTimeMillis() - minutes.toLong() * 60_000)
        }
        val screen = Robolectric.buildActivity(PairActivity::class.java).setup()
        screen.get().findViewById<EditText>(R.id.code).setText(System.getProperty("phone.code"))
        screen.get().findViewById<Button>(R.id.pair).performClick()
        val service = Robolectric.buildService(CompanionService::class.java, shadowOf(app).nextStartedService)
        service.create().startCommand(0, 1)
        waitFor { prefs.lastCatchUpAt != 0L }
        System.getProperty("phone.sms")?.let { sms ->
            val (sender, body) = sms.split("|", limit = 2)
            val before = prefs.lastSmsAt
            app.sendBroadcast(smsReceived(sender, *body.chunked(67).toTypedArray()))
            waitFor(5_000) { prefs.lastSmsAt != before }
        }
        waitFor(3_000) { false } // lets the update check answer
        screen.pause().resume()
        println("Status: " + screen.get().findViewById<TextView>(R.id.status).text.toString().replace("\n", " | "))
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            println("Notification: ${shadowOf(n).contentTitle} - ${shadowOf(n).contentText}")
        }
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("Dialog: ${shadowOf(it).title} - ${shadowOf(it).message}") }
        service.destroy()
    }
}
