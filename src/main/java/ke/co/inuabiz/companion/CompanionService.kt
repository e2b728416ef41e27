package ke.co.inuabiz.companion

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Foreground service that keeps M-PESA delivery alive while the companion runs:
 *  - Holds an ongoing foreground notification.
 *  - Runs catch-up ([CatchUp]) periodically while started.
 *  - Triggers the update check ([UpdateCheck]) on each start.
 */
class CompanionService : Service() {

    /**
     * The tick only schedules work on the main thread; runAsync does the network and inbox work on
     * its own thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val catchUpTick = object : Runnable {
        override fun run() {
            CatchUp.runAsync(this@CompanionService)
            // The tick re-posts itself, giving a pass now and then one every 120,000 ms until
            // removed.
            handler.postDelayed(this, CATCH_UP_MS)
        }
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel()
        // Android 12 and later require an explicit mutability flag on a PendingIntent.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, PairActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.listening_title))
            .setContentText(getString(R.string.listening_body))
            .setOngoing(true)
            .setContentIntent(open)
            .setSilent(true)
            .build()
        // From API 34 a foreground service must declare its type when it starts.
        if (Build.VERSION.SDK_INT >= 34) {
            ServiceCompat.startForeground(
                this, NOTIF_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIF_ID, notification)
        }
        // onStartCommand can run many times; removing first keeps only one tick loop armed.
        handler.removeCallbacks(catchUpTick)
        handler.post(catchUpTick)
        UpdateCheck.maybeNotify(this)
        // START_STICKY: if the OS kills us, the service is restarted and the loop re-armed.
        return START_STICKY
    }

    override fun onDestroy() {
        // This stops future ticks only; a pass already running finishes on its own thread.
        handler.removeCallbacks(catchUpTick)
        super.onDestroy()
    }

    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        // This runs on every start; creating a channel whose id already exists is harmless. Low
        // importance keeps the notification without sound.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_LOW,
            )
        )
    }

    companion object {
        private const val CHANNEL_ID = "companion_listen"
        private const val NOTIF_ID = 42

        // Catch up every 2 minutes while the service runs.
        private const val CATCH_UP_MS = 2L * 60L * 1000L
    }
}
