package ke.co.inuabiz.companion

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.text.DateFormat
import java.util.Date

/** Pairs the phone with the server by the code that the server gives, and starts the companion. */
class PairActivity : Activity() {
    private lateinit var code: EditText
    private lateinit var status: TextView
    private lateinit var update: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pair)
        code = findViewById(R.id.code)
        status = findViewById(R.id.status)
        update = findViewById(R.id.update)
        findViewById<Button>(R.id.pair).setOnClickListener { pair() }
        if (CompanionPrefs(this).token != null) startCompanion()
    }

    override fun onResume() {
        super.onResume()
        showStatus()
        UpdateCheck.promptIfNeeded(this) { release ->
            update.visibility = if (release == null) View.GONE else View.VISIBLE
            if (release != null) {
                update.text = getString(R.string.update_title, release.versionName)
                update.setOnClickListener { UpdateCheck.showDialog(this, release) }
            }
        }
    }

    private fun pair() {
        val token = code.text.toString().trim()
        if (token.isEmpty()) {
            code.error = getString(R.string.code_required)
            return
        }
        CompanionPrefs(this).token = token
        val permissions = mutableListOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
        if (Build.VERSION.SDK_INT >= 33) permissions += Manifest.permission.POST_NOTIFICATIONS
        requestPermissions(permissions.toTypedArray(), 1)
        startCompanion()
        showStatus()
    }

    private fun startCompanion() {
        ContextCompat.startForegroundService(this, Intent(this, CompanionService::class.java))
    }

    private fun showStatus() {
        val prefs = CompanionPrefs(this)
        status.text = getString(
            R.string.status,
            getString(if (prefs.token != null) R.string.paired else R.string.not_paired),
            time(prefs.lastSmsAt),
            time(prefs.lastCatchUpAt),
        )
    }

    private fun time(at: Long): String =
        if (at == 0L) getString(R.string.never)
        else DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(at))
}
