/*
 * End-to-end voice turns through MainActivity against ServerTest's server. Holding the logo must
 * upload a WAV, send a chat request with tenant1's prompt and the transcript, and send a speech
 * request for the answer. It must also add captions ending with the answer, post one usage record
 * per call, and keep the captions scrolled to the bottom. A PTT key with auto-repeat must give
 * exactly one turn, and without microphone permission nothing is sent.
 */
package ai.zalvitor.voicechat

import android.view.KeyEvent
import android.view.View
import androidx.core.widget.NestedScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VoiceTurnTest : ServerTest() {

    @Test
    fun holdingTheLogoTranscribesAnswersSpeaksCaptionsAndTracksUsage() {
        val activity = startActivity()
        waitFor { logged("PttManager", "prompt loaded for tenant: tenant1") }
        val scrollView = activity.findViewById<NestedScrollView>(R.id.scrollView)
        activity.captionText.text = (1..100).joinToString("\n") { "caption line number $it" }
        // Starting at the bottom lets the later check show that new captions keep the view
        // scrolled down.
        waitFor { scrollView.fullScroll(View.FOCUS_DOWN); scrollView.computeScroll(); !scrollView.canScrollVertically(1) }
        val logo = activity.findViewById<View>(R.id.logo)
        holdToTalk(logo)

        val transcription = requests("/v1/audio/transcriptions").single()
        assertEquals("Bearer $API_KEY", transcription.getHeader("Authorization"))
        val upload = transcription.body.readUtf8()
        // "RIFF" comes from the WAV header, and the model name from its form field.
        assertTrue(upload.contains("RIFF") && upload.contains("gpt-4o-transcribe"))
        val messages = body(requests("/v1/chat/completions").single()).getJSONArray("messages")
        assertEquals("Prompt of tenant1", messages.getJSONObject(0).getString("content"))
        // The last message is the transcribed user text.
        assertEquals("hello there", messages.getJSONObject(messages.length() - 1).getString("content"))
        assertEquals("Hi, I heard you.", body(requests("/v1/audio/speech").single()).getString("input"))
        // Each caption word is followed by a space, hence the trailing space.
        waitFor { activity.captionText.text.endsWith("Hi, I heard you. ") && requests("/usage").size == 3 }
        waitFor { scrollView.computeScroll(); !scrollView.canScrollVertically(1) }

        // Keyed by op, so together with the count of three this means one post each for
        // transcription, chat and speech.
        val posts = requests("/usage").associateBy { body(it).getString("op") }
        assertEquals(setOf("st", "cc", "ts"), posts.keys)
        posts.values.forEach {
            assertEquals("tenant1", it.getHeader("X-Tenant-ID"))
            assertEquals("12345678", body(it).getString("key_hash"))
        }
        val chat = body(posts.getValue("cc"))
        // 24 is the mock chat answer's total_tokens.
        assertEquals(24, chat.getJSONObject("usage").getInt("total_tokens"))
        assertEquals("Hi, I heard you.", chat.getJSONObject("conversation").getString("ai_response"))
    }

    @Test
    fun pttKeyDoesOneTurnThroughItsAutoRepeat() {
        val activity = startActivity()
        voiceTurn({
            // The first down must be consumed. The second, with repeat count 1, is an auto-repeat
            // that must not start another turn.
            assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 188)))
            activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 188, 1))
        }, { activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, 188)) })
        Thread.sleep(300)
        assertEquals(1, requests("/v1/audio/transcriptions").size)
    }

    @Test
    fun noMicrophonePermissionRecordsNothing() {
        val activity = startActivity()
        // Permission was never granted in this test, so start returns before recording.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 188))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, 188))
        Thread.sleep(300)
        assertFalse(requests("/v1/audio/transcriptions").any())
    }
}
