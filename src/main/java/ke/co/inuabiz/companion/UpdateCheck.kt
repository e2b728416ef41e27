/*
 * Fetches a JSON release descriptor from the ingest server and surfaces any release whose
 * versionCode beats this build's, either as a dialog on a live activity or as a throttled
 * notification. Both paths fetch on a worker thread, and promptIfNeeded returns to the UI thread
 * before touching views. CompanionPrefs holds the shared state: separate prompted and notified
 * version codes announce each version at most once per channel, and lastUpdateCheckAt throttles
 * the poll.
 */
package ke.co.inuabiz.companion

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

object UpdateCheck {
    private const val NOTIF_ID = 43
    private const val CHANNEL_ID = "companion_update"

    /** JSON describing the latest published companion APK. */
    val VERSION_URL: String get() = "${IngestClient.server}/downloads/companion-version.json"

    /**
     * fetch always fills every string, substituting defaults for a blank apkUrl, title or message.
     */
    data class Release(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val title: String,
        val message: String,
    )

    fun fetch(): Release? {
        return try {
            // The timestamp query parameter makes each request URL unique, so a cached copy of the
            // JSON is not reused.
            val conn = (URL("$VERSION_URL?t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection).apply {
                connectTimeout = 12_000
                readTimeout = 12_000
                requestMethod = "GET"
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val json = JSONObject(body)
            val code = json.optInt("versionCode", 0)
            val name = json.optString("versionName").trim()
            // A missing or non-numeric versionCode reads as 0 and a missing versionName as empty,
            // so either yields null instead of a partial release.
            if (code < 1 || name.isEmpty()) return null
            Release(
                versionCode = code,
                versionName = name,
                apkUrl = json.optString("apkUrl").trim().ifEmpty { "https://acme.example/downloads/acme-companion.apk" },
                title = json.optString("title").trim().ifEmpty { "Companion update" },
                message = json.optString("message").trim()
                    .ifEmpty { "Download on this phone, then tap Update. You stay paired." },
            )
        } catch (_: Exception) {
            // Network, HTTP and JSON failures all return null, the same as an invalid payload, so
            // callers cannot tell "no update" from "check failed".
            null
        }
    }

    // 5 is the versionCode of this build.
    fun isNewer(release: Release): Boolean = release.versionCode > 5

    fun openApk(context: Context, apkUrl: String) {
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Checks in the background and reports the result on the UI thread.
     * Shows a dialog once for each newer version.
     */
    fun promptIfNeeded(activity: Activity, onAvailability: (Release?) -> Unit) {
        thread(name = "acme-update-check") {
            val release = fetch()
            val show = release != null && isNewer(release)
            activity.runOnUiThread {
                onAvailability(if (show) release else null)
                // The callback runs before this guard, so availability is reported even when no
                // dialog is shown.
                if (!show || release == null || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                val prefs = CompanionPrefs(activity)
                // Example: after prompting for versionCode 7, another fetch of 7 stops here while
                // 8 prompts again. The code is saved before showing, so a dismissed dialog still
                // counts as seen.
                if (prefs.lastPromptedVersionCode >= release.versionCode) return@runOnUiThread
                prefs.lastPromptedVersionCode = release.versionCode
                showDialog(activity, release)
            }
        }
    }

    /** Background poll, at most every six hours, with a notification for a newer version. */
    fun maybeNotify(context: Context) {
        val app = context.applicationContext
        thread(name = "acme-update-notify") {
            val prefs = CompanionPrefs(app)
            val intervalMs = 6 * 60 * 60 * 1000L
            val now = System.currentTimeMillis()
            // The timestamp is saved before fetching, so a failed fetch still waits the full six
            // hours (21,600,000 ms) before retrying.
            if (now - prefs.lastUpdateCheckAt < intervalMs) return@thread
            prefs.lastUpdateCheckAt = now
            val release = fetch() ?: return@thread
            if (!isNewer(release)) return@thread
            // This uses its own counter, separate from lastPromptedVersionCode, so a version can
            // be both prompted and notified once.
            if (prefs.lastNotifiedVersionCode >= release.versionCode) return@thread
            prefs.lastNotifiedVersionCode = release.versionCode
            postNotification(app, release)
        }
    }

    fun showDialog(activity: Activity, release: Release) {
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_title, release.versionName))
            .setMessage(activity.getString(R.string.update_body))
            .setPositiveButton(R.string.update_now) { _, _ -> openApk(activity, release.apkUrl) }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    private fun postNotification(context: Context, release: Release) {
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.update_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        // The PendingIntent is immutable, and FLAG_UPDATE_CURRENT refreshes any matching pending
        // intent with request code 1.
        val pi = PendingIntent.getActivity(
            context,
            1,
            Intent(Intent.ACTION_VIEW, Uri.parse(release.apkUrl)),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.update_title, release.versionName))
            .setContentText(context.getString(R.string.update_notif_body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // A fixed NOTIF_ID makes a newer release's notification replace the earlier one instead of
        // stacking.
        nm.notify(NOTIF_ID, notification)
    }
}
