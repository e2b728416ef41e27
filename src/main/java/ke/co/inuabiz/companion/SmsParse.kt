package ke.co.inuabiz.companion

/** Sorts an SMS body by what catch-up and live delivery need to know of it. */
object SmsParse {
    sealed class Result {
        /** An M-PESA confirmation of money received; [receipt] is its transaction code. */
        data class Received(val receipt: String) : Result()

        /** Any other M-PESA confirmation (sent, paid, withdrawn, airtime): no receipt to check. */
        object Other : Result()

        /** Not a confirmation: failed transactions, notices, blank. */
        object Ignored : Result()
    }

    private val confirmed = Regex("""^([A-Z0-9]{10})\s+Confirmed""")
    private val received = Regex("""You have received Ksh|Ksh\s?[\d,.]+ received from""")

    fun parse(body: String): Result {
        val code = confirmed.find(body.trim())?.groupValues?.get(1) ?: return Result.Ignored
        return if (received.containsMatchIn(body)) Result.Received(code) else Result.Other
    }
}
