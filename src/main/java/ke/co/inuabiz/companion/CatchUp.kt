package ke.co.inuabiz.companion

import android.content.Context
import kotlin.concurrent.thread

/**
 * Catches up on SMS the live path missed:
 * 1. Drain [CompanionPrefs.queuedSms]: bodies that could not be POSTed earlier. Successful
 *    ones are removed, unauthorized ones are dropped, retryable ones stay queued for the
 *    next run.
 * 2. Scan the last [WINDOW_MS] (24 hours) of the SMS inbox for MPESA messages and POST
 *    every one whose receipt is not known to be posted.
 *
 * Receipts are recorded ([CompanionPrefs.markReceiptPosted]) only after a successful
 * ingest and only for bodies parsed as received payments.
 *
 * Runs at most one pass at a time.
 */
object CatchUp {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    const val WINDOW_MS = 24L * 60L * 60L * 1000L
    private val lock = Any()

    /** Catch up on a background thread; returns immediately. */
    fun runAsync(context: Context) {
        // Only the application context reaches the worker thread, so a long pass never keeps the
        // calling Activity or Service alive.
        val appContext = context.applicationContext
        thread(name = "inuabiz-catchup") { runLocked(appContext) }
    }

    /**
     * Deliver one SMS live, with a client-side guard so a received payment whose receipt
     * was already posted is not posted again.
     *  1. parse the body;
     *  2. received payment whose receipt we already posted → skip;
     *  3. otherwise POST;
     *  4. on success, record the receipt.
     *
     * Returns true when the message no longer needs queueing — delivered, a known
     * duplicate, or rejected as unauthorized — and false when the body was queued to
     * retry later. Call this on a background thread.
     */
    fun deliver(
        context: Context,
        token: String,
        body: String,
        sender: String?,
        receivedAtMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        val prefs = CompanionPrefs(context.applicationContext)
        val parsed = SmsParse.parse(body)
        if (parsed is SmsParse.Result.Received) {
            // Only received payments carry a receipt to check, so every other parsed kind is
            // always POSTed.
            if (prefs.wasReceiptPosted(parsed.receipt)) return true // true duplicate
        }
        // The receipt is marked only after Ok, so a failed or unauthorized POST leaves it
        // unmarked.
        return when (IngestClient.postSms(token, body, sender, receivedAtMillis)) {
            IngestResult.Ok -> {
                if (parsed is SmsParse.Result.Received) {
                    prefs.markReceiptPosted(parsed.receipt)
                }
                prefs.lastSmsAt = System.currentTimeMillis()
                true
            }

            // Not queued: every retry would fail the same way until the device is paired again.
            IngestResult.Unauthorized -> true // re-pair needed; nothing a queue would fix

            IngestResult.Retry -> {
                prefs.enqueueFailedSms(body, sender, receivedAtMillis)
                false
            }
        }
    }

    /** One catch-up pass: drain the queue, then scan the inbox. Needs a paired token. */
    private fun runLocked(context: Context) {
        // A second pass started while one runs waits here and then runs in full; it is not
        // skipped. The deliver path does not take this lock.
        synchronized(lock) {
            val prefs = CompanionPrefs(context)
            // Without a token the whole pass is skipped and lastCatchUpAt is left unchanged.
            val token = prefs.token ?: return
            // Draining first marks the receipts of queued bodies that land, so the scan below
            // skips those same messages.
            drainQueue(prefs, token)
            scanInbox(context, prefs, token)
            prefs.lastCatchUpAt = System.currentTimeMillis()
        }
    }

    /** POST every queued SMS body, keeping only those to retry. Caller holds [lock]. */
    private fun drainQueue(prefs: CompanionPrefs, token: String) {
        // Survivors are collected here and written back in one replaceDrained call, with what deliver
        // queued meanwhile; unauthorized entries are simply not carried over.
        val remaining = ArrayList<CompanionPrefs.QueuedSms>()
        val drained = prefs.queuedSms()
        for (queued in drained) {
            when (IngestClient.postSms(token, queued.body, queued.sender, queued.at)) {
                IngestResult.Ok -> {
                    // Now that the POST has landed, mark the receipt so a later
                    // inbox scan does not post the same message again.
                    SmsParse.parse(queued.body).let { r ->
                        if (r is SmsParse.Result.Received) {
                            prefs.markReceiptPosted(r.receipt)
                        }
                    }
                    prefs.lastSmsAt = System.currentTimeMillis()
                }

                IngestResult.Unauthorized -> {
                    // Dropped from the queue.
                }

                IngestResult.Retry -> remaining.add(queued)
            }
        }
        prefs.replaceDrained(drained, remaining)
    }

    /** Scan the inbox window and POST what is not known to be posted. Caller holds [lock]. */
    private fun scanInbox(context: Context, prefs: CompanionPrefs, token: String) {
        val cutoff = System.currentTimeMillis() - WINDOW_MS
        // Most-recent-first (the scan orders DESC), so the row limit takes the newest
        // messages.
        for (inbox in InboxScan.recentMpesa(context, cutoff)) {
            val parsed = SmsParse.parse(inbox.body)
            if (parsed is SmsParse.Result.Ignored) continue
            // A parsed non-Ignored body with no receipt cannot be checked, so it is POSTed on
            // every scan while it stays inside the window.
            if (parsed is SmsParse.Result.Received &&
                prefs.wasReceiptPosted(parsed.receipt)
            ) {
                continue
            }
            when (IngestClient.postSms(token, inbox.body, inbox.sender, inbox.date)) {
                IngestResult.Ok -> {
                    if (parsed is SmsParse.Result.Received) {
                        prefs.markReceiptPosted(parsed.receipt)
                    }
                    prefs.lastSmsAt = System.currentTimeMillis()
                }

                // The rest of the rows are left for a later pass; runLocked still sets
                // lastCatchUpAt.
                IngestResult.Unauthorized -> return // re-pair needed; stop this scan

                IngestResult.Retry -> {
                    // Don't lose message bodies while offline: park them on the queue so
                    // the drain step retries them even after they leave the scan window.
                    prefs.enqueueFailedSms(inbox.body, inbox.sender, inbox.date)
                }
            }
        }
    }
}
