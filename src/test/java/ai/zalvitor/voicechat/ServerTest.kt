/*
 * Base for the Robolectric tests. Before each test it starts a MockWebServer that records every
 * request and answers the tenant, prompt, usage and three /v1 paths with fixed bodies. It also
 * points the app's settings at that server with API_KEY, makes the shadow microphone return
 * generated bytes, and counts bytes the shadow speaker plays. Helpers start MainActivity, poll
 * with waitFor while running the main looper, and drive a whole voice turn by touch or keys. After
 * each test the activity is destroyed and the server shut down.
 */
package ai.zalvitor.voicechat

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

/** A local server for the app's backend and speech and chat API, with the microphone fed and the speaker heard. */
abstract class ServerTest {
    val app: Application = RuntimeEnvironment.getApplication()
    val server = MockWebServer()
    /**
     * The dispatcher thread adds while test threads read, so requests also locks it while
     * filtering.
     */
    private val received: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())
    /** Answer codes of the next usage posts; 200 once empty. */
    val usageCodes = ArrayDeque<Int>()
    /**
     * Lets voiceTurn wait until the recording has actually read the microphone.
     */
    private val micReads = AtomicInteger()
    /**
     * Running total for the whole test, compared before and after each turn.
     */
    val playedBytes = AtomicInteger()

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                received += request
                val path = request.path!!
                // matchEntire accepts only /tenants/<word>/prompt. Any such id gets "Prompt of
                // <id>".
                val prompt = Regex("/tenants/(\\w+)/prompt").matchEntire(path)
                return when {
                    path == "/tenants" -> MockResponse().setBody("""["alpha","tenant1"]""")
                    prompt != null -> MockResponse().setBody("""{"prompt":"Prompt of ${prompt.groupValues[1]}"}""")
                    // Takes the next queued code. After usageCodes += 500, the first post fails
                    // and later posts get 200.
                    path == "/usage" -> MockResponse().setResponseCode(synchronized(usageCodes) { usageCodes.removeFirstOrNull() } ?: 200)
                    path == "/v1/audio/transcriptions" -> MockResponse().setBody("""{"text":"hello there","usage":{"input_tokens":5,"output_tokens":2,"total_tokens":7}}""")
                    path == "/v1/chat/completions" -> MockResponse().setBody("""{"choices":[{"message":{"content":"Hi, I heard you."}}],"usage":{"prompt_tokens":20,"completion_tokens":4,"total_tokens":24}}""")
                    // SPEECH_BYTES zero bytes, which at 24 kHz 16-bit mono is 2400 samples, or 0.1
                    // s.
                    path == "/v1/audio/speech" -> MockResponse().setBody(Buffer().write(ByteArray(SPEECH_BYTES)))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        // Without the trailing slash, appending paths such as /tenants gives no double slash.
        val url = server.url("").toString().trimEnd('/')
        // commit writes synchronously, so the activity's first reads already see the server and
        // key.
        app.getSharedPreferences("settings", 0).edit().putString("server_url", url)
            .putString("openai_url", "$url/v1").putString("api_key", API_KEY).commit()
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    micReads.incrementAndGet()
                    // Each read takes a little time, as a real microphone would, so the recording
                    // loop does not spin.
                    Thread.sleep(5)
                    // A nonzero byte pattern, so the uploaded audio is not silence.
                    for (i in offsetInBytes until offsetInBytes + sizeInBytes) audioData[i] = (i * 37).toByte()
                    return sizeInBytes
                }
            }
        }
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> playedBytes.addAndGet(bytes.size) }
    }

    private var activity: ActivityController<MainActivity>? = null

    @After
    fun stop() {
        activity?.destroy()
        server.shutdown()
    }

    fun requests(path: String) = synchronized(received) { received.filter { it.path == path } }

    /**
     * Reads a clone, so the same request body can be parsed again later.
     */
    fun body(request: RecordedRequest) = JSONObject(request.body.clone().readUtf8())

    fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { text in it.msg }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Advancing the main looper 20 ms per pass runs posted UI work. The condition is
            // checked after each advance, so waitFor { true } just runs the looper once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            // After 10 s, check throws IllegalStateException("Timed out").
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * setup drives the activity to resumed. The controller is kept so stop can destroy it.
     */
    fun startActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it }.get()

    /** Holds to talk while the microphone is read a few times, then waits until the answer was played. */
    fun voiceTurn(press: () -> Unit, release: () -> Unit) {
        // Without this grant, start ignores the press.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val played = playedBytes.get()
        val reads = micReads.get()
        press()
        // Waits for at least four new reads, so some audio has been recorded before release.
        waitFor { micReads.get() > reads + 3 }
        release()
        // The mock speech answer is exactly SPEECH_BYTES long, so this waits until the whole
        // answer has been played.
        waitFor { playedBytes.get() >= played + SPEECH_BYTES }
    }

    /** Holds a view down with the touch, as a finger would, for one voice turn. */
    fun holdToTalk(view: View) = voiceTurn(
        { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0)) },
        { view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0)) })

    companion object {
        const val API_KEY = "sk-test-key-12345678"
        const val SPEECH_BYTES = 4800
    }
}
