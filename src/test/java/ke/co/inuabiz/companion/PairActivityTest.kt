package ke.co.inuabiz.companion

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PairActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = CompanionPrefs(app)
    private val server = TestServer()

    @After
    fun close() = server.close()

    @Test
    fun pairWithAnEmptyCodeShowsAnErrorAndStartsNothing() {
        val activity = Robolectric.buildActivity(PairActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.pair).performClick()
        assertNotNull(activity.findViewById<EditText>(R.id.code).error)
        assertNull(prefs.token)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun pairWithACodeSavesTheTokenAndStartsTheCompanion() {
        val activity = Robolectric.buildActivity(PairActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.code).setText(" ${TestServer.TOKEN} ")
        activity.findViewById<Button>(R.id.pair).performClick()
        assertEquals(TestServer.TOKEN, prefs.token)
        assertEquals(CompanionService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(activity.findViewById<TextView>(R.id.status).text.startsWith("Paired\n"))
        Robolectric.buildActivity(PairActivity::class.java).setup() // paired: opening starts it too
        assertNotNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun serviceStartPostsTheListeningNotificationThatOpensThePairScreen() {
        val service = Robolectric.buildService(CompanionService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.listening_title), shadowOf(notification).contentTitle)
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(PairActivity::class.java.name, open.component?.className)
    }

    @Test
    fun aNewerReleaseIsOfferedOncePerVersionAndItsUpdateOpensTheApk() {
        Robolectric.buildActivity(PairActivity::class.java).create().apply { get().finish() }.start().resume()
        assertTrue(!waitFor(1000) { prefs.lastPromptedVersionCode > 0 })
        val controller = Robolectric.buildActivity(PairActivity::class.java).setup()
        val update = controller.get().findViewById<Button>(R.id.update)
        assertTrue(waitFor { update.visibility == View.VISIBLE })
        assertEquals("Update 1.6 available", update.text.toString())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://127.0.0.1/c.apk", opened.dataString)

        ShadowAlertDialog.reset()
        update.visibility = View.GONE
        controller.pause().resume()
        assertTrue(waitFor { update.visibility == View.VISIBLE })
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        update.performClick()
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        UpdateCheck.maybeNotify(app)
        assertTrue(waitFor { notifications.allNotifications.size == 1 })
        UpdateCheck.maybeNotify(app)
        assertTrue(!waitFor(500) { notifications.allNotifications.size > 1 })
    }
}
