/*
 * Tests UsageTracker's posts to the mock /usage without an activity, so the three storages are
 * initialised by hand first. A chat post answered 500 must stay in pending_conversations and be
 * retried with the original tenant and key hash until it is accepted. Records with no tenant or a
 * short key must never be posted.
 */
package ai.zalvitor.voicechat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsageTrackerTest : ServerTest() {
    private val pending get() = app.getSharedPreferences("pending_conversations", 0)

    @Before
    fun initStorage() {
        TenantManager.init(app)
        ConversationStorage.init(app)
        PttManager.initHistoryStorage(app)
    }

    @Test
    fun failedChatPostStaysPendingAndIsRetriedWithTheRealKeyAndTenantUntilAccepted() {
        TenantManager.setCurrentTenantId("tenant1")
        // Only the first usage post fails; later ones get 200.
        usageCodes += 500
        val turn = ConversationTurn("turn-1", "hi", "hello", 1L, "session", "openai", "gpt-4o-mini")
        UsageTracker.trackChatCompletion(UsageData(1, 2, 3), API_KEY, turn)
        waitFor { requests("/usage").size == 1 }
        assertTrue(pending.contains("turn-1"))
        // The retry must still carry tenant1 even though the current tenant has changed.
        TenantManager.switchTenant("alpha")
        waitFor { requests("/usage").size == 2 && !pending.contains("turn-1") }
        val retry = body(requests("/usage")[1])
        // The last eight characters of API_KEY.
        assertEquals("12345678", retry.getString("key_hash"))
        assertEquals("tenant1", requests("/usage")[1].getHeader("X-Tenant-ID"))
        assertEquals("turn-1", retry.getJSONObject("conversation").getString("turn_id"))
    }

    @Test
    fun recordWithoutTenantOrWithShortKeyIsDropped() {
        // No tenant is set yet, so this record must be dropped.
        UsageTracker.trackSpeechToText(UsageData(1, 1, 2), API_KEY)
        Thread.sleep(300)
        TenantManager.setCurrentTenantId("tenant1")
        // A seven-character key; this record must be dropped too.
        UsageTracker.trackTextToSpeech(UsageData(1, 0, 1), "sk-1234")
        UsageTracker.trackSearchEmbedding(UsageData(4, 0, 4), API_KEY)
        waitFor { requests("/usage").isNotEmpty() }
        Thread.sleep(300)
        // Only the embedding record may arrive.
        assertEquals(listOf("se"), requests("/usage").map { body(it).getString("op") })
    }
}
