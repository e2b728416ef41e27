package ke.co.inuabiz.companion

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatchUpTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = CompanionPrefs(app)
    private val server = TestServer()
    private val inbox = InboxProvider.install()
    private val now = System.currentTimeMillis()

    private val paid1 = "QGH1ABCD23 Confirmed. You have received Ksh1,200.00 from JANE"
    private val paid2 = "QGH2EFGH45 Confirmed. Ksh350.00 received from PETER"
    private val sent = "QGH3IJKL67 Confirmed. Ksh100.00 sent to MARY"

    @Before
    fun fillInbox() {
        prefs.token = TestServer.TOKEN
        InboxProvider.add("MPESA", paid1, now - 60_000)
        InboxProvider.add("M-Pesa", paid2, now - 3_600_000)
        InboxProvider.add("MPESA", sent, now - 7_200_000)
        InboxProvider.add("Safaricom", "QGH5QRST01 Confirmed. You have received Ksh5.00", now - 60_000)
        InboxProvider.add("MPESA", "QGH0OLDR01 Confirmed. You have received Ksh9.00 from OLD", now - CatchUp.WINDOW_MS - 60_000)
    }

    @After
    fun close() {
        server.close()
        inbox.shutdown()
    }

    private fun pass() {
        val before = prefs.lastCatchUpAt
        CatchUp.runAsync(app)
        assertTrue(waitFor { prefs.lastCatchUpAt != before })
    }

    private fun postedBodies() = server.posted.map { it.getString("body") }

    @Test
    fun passPostsEachRecentMpesaRowAndReceivedOnesOnlyOnce() {
        pass()
        assertEquals(listOf(paid1, paid2, sent), postedBodies())
        assertEquals("MPESA", server.posted[0].getString("sender"))
        assertEquals(now - 60_000, server.posted[0].getLong("receivedAt"))
        assertTrue(prefs.wasReceiptPosted("QGH1ABCD23") && prefs.wasReceiptPosted("QGH2EFGH45"))
        assertTrue(prefs.lastSmsAt > 0)
        // A kind without a receipt can't be checked, so it goes again while inside the window.
        pass()
        assertEquals(listOf(paid1, paid2, sent, sent), postedBodies())
    }

    @Test
    fun failedRowsAreParkedOnceAndTheNextPassDrainsThem() {
        server.status = 503
        pass()
        pass()
        assertEquals(listOf(paid1, paid2, sent), prefs.queuedSms().map { it.body })
        assertEquals("M-Pesa", prefs.queuedSms()[1].sender)
        server.status = 200
        pass()
        assertEquals(listOf(paid1, paid2, sent, sent), postedBodies())
        assertEquals(emptyList<CompanionPrefs.QueuedSms>(), prefs.queuedSms())
    }

    @Test
    fun unauthorizedDropsQueuedBodiesAndStopsTheScan() {
        prefs.enqueueFailedSms(paid1, "MPESA", now)
        prefs.token = "old"
        pass()
        assertEquals(emptyList<CompanionPrefs.QueuedSms>(), prefs.queuedSms())
        assertEquals(emptyList<String>(), postedBodies())
        assertTrue(!prefs.wasReceiptPosted("QGH1ABCD23"))
    }

    @Test
    fun liveDeliveryPostsAReceivedPaymentOnce() {
        assertTrue(CatchUp.deliver(app, TestServer.TOKEN, paid1, "MPESA", now))
        assertTrue(CatchUp.deliver(app, TestServer.TOKEN, paid1, "MPESA", now))
        assertEquals(listOf(paid1), postedBodies())
    }

    @Test
    fun anSmsReceivedBroadcastOfATwoPartPaymentReachesTheServerOnceAsOneBody() {
        app.sendBroadcast(smsReceived("OtherShop", paid2))
        app.sendBroadcast(smsReceived("MPESA", paid1.take(30), paid1.drop(30)))
        assertTrue(waitFor { prefs.wasReceiptPosted("QGH1ABCD23") })
        assertTrue(!waitFor(500) { server.posted.size > 1 })
        assertEquals(listOf(paid1), postedBodies())
        assertEquals("MPESA", server.posted[0].getString("sender"))
    }

    @Test
    fun parseTellsReceivedOtherAndIgnored() {
        assertEquals(SmsParse.Result.Received("QGH1ABCD23"), SmsParse.parse(paid1))
        assertEquals(SmsParse.Result.Received("QGH2EFGH45"), SmsParse.parse(paid2))
        assertEquals(SmsParse.Result.Other, SmsParse.parse(sent))
        assertEquals(SmsParse.Result.Other, SmsParse.parse("QGH4MNOP89 Confirmed. You bought Ksh50.00 of airtime"))
        assertEquals(SmsParse.Result.Ignored, SmsParse.parse("Failed. Insufficient funds in your M-PESA account"))
        assertEquals(SmsParse.Result.Ignored, SmsParse.parse(" "))
    }
}
