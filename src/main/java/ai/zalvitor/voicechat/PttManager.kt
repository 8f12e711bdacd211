/*
 * Runs push-to-talk voice turns. start records 16 kHz microphone PCM until stop clears recorder.
 * runTurn then sends the PCM as WAV for transcription, sends the system prompt, the in-memory
 * history and the new text to the chat model, and has speak play the answer's speech while each
 * word goes to captionFlow. History, UI text and the system prompt follow TenantManager's current
 * tenant through the save and load methods. initHistoryStorage must run first, because both
 * preference fields are lateinit. Each model call is reported to UsageTracker, and any failure
 * other than cancellation is logged and ends the turn.
 */
package ai.zalvitor.voicechat

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext

/**
 * Push-to-talk voice turns: records the microphone, transcribes, asks the chat model with the
 * tenant's system prompt and history, speaks the answer and streams it as captions.
 */
object PttManager {
    private const val TAG = "PttManager"
    /**
     * Microphone rate, also written into the WAV header by wav.
     */
    private const val SAMPLE_RATE = 16000
    /**
     * Rate at which speak plays the bytes returned by the speech endpoint.
     */
    private const val SPEECH_SAMPLE_RATE = 24000
    private const val DEFAULT_SERVER_URL = "https://usage.example"
    private const val DEFAULT_OPENAI_URL = "https://api.openai.com/v1"
    private const val CHAT_MODEL = "gpt-4o-mini"

    private lateinit var settings: SharedPreferences
    private lateinit var historyStorage: SharedPreferences
    /**
     * Model calls can be slow. A read that stalls for more than 60 s throws, and runTurn logs it.
     */
    private val client = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()
    /**
     * Made once when the object is first used, so every turn in this process shares one session
     * id.
     */
    private val sessionId = UUID.randomUUID().toString()
    /**
     * A var so that recreateScope can replace it after cancelAllOperations. SupervisorJob keeps
     * one failed coroutine from cancelling its siblings.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Unlimited capacity means send never suspends speak. Captions pile up until a collector reads
     * them or clearCaptionFlow drops them.
     */
    private val captions = Channel<String>(Channel.UNLIMITED)
    val captionFlow = captions.receiveAsFlow()

    private var systemPrompt = ""
    /**
     * Role/content message objects for the current tenant, appended in user/assistant pairs only
     * after a chat answer arrives.
     */
    private var history = JSONArray()
    /**
     * Written on the caller's thread by start and stop, and read by the recording loop on an IO
     * thread. Its identity is the loop's stop signal.
     */
    @Volatile private var recorder: AudioRecord? = null
    /**
     * Non-null only while speak runs, so cancelAllOperations can stop the playback.
     */
    @Volatile private var player: AudioTrack? = null

    fun initHistoryStorage(context: Context) {
        historyStorage = context.getSharedPreferences("tenant_history", Context.MODE_PRIVATE)
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    }

    /** `<server_url>/usage` once the setting is given, else null. */
    internal val usageUrl get() = settings.getString("server_url", null)?.plus("/usage")

    /**
     * getString returns the default when the key is absent, so the !! holds for a non-null
     * default.
     */
    private fun setting(key: String, default: String) = settings.getString(key, default)!!

    /** The server's tenant ids; throws on a failed or empty answer. */
    suspend fun getAvailableTenantsFromServer(): List<String> {
        // fetch throws on a non-2xx answer, and JSONArray throws on a non-array body. For example,
        // ["alpha","tenant1"] gives that list in server order.
        val tenants = JSONArray(String(fetch(backend("/tenants"))))
        check(tenants.length() > 0) { "Server lists no tenants" }
        return List(tenants.length()) { tenants.getString(it) }
    }

    suspend fun updateSystemPromptForCurrentTenant() {
        // With no tenant selected, the previous prompt stays in use.
        val tenantId = TenantManager.getCurrentTenantId() ?: return
        systemPrompt = JSONObject(String(fetch(backend("/tenants/$tenantId/prompt")))).getString("prompt")
        Log.d(TAG, "System prompt loaded for tenant: $tenantId")
    }

    fun saveCurrentTenantHistory() {
        val tenantId = TenantManager.getCurrentTenantId() ?: return
        // Keyed by the current id, for example history_tenant1, so this must run before the
        // current tenant changes.
        historyStorage.edit().putString("history_$tenantId", history.toString()).apply()
    }

    /** Restores the tenant's history and fetches its system prompt in PttManager's scope. */
    fun loadTenantHistory(tenantId: String) {
        // A missing key gives an empty history. The prompt fetched below belongs to
        // TenantManager's current tenant, not to tenantId, so the new id must be stored first.
        history = JSONArray(historyStorage.getString("history_$tenantId", "[]"))
        // Launched so this returns at once. Turns that start before the fetch completes use the
        // previous prompt.
        scope.launch {
            try {
                updateSystemPromptForCurrentTenant()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load system prompt for $tenantId", e)
            }
        }
    }

    fun saveCurrentTenantUiText(text: String) {
        val tenantId = TenantManager.getCurrentTenantId() ?: return
        historyStorage.edit().putString("ui_text_$tenantId", text).apply()
    }

    fun loadTenantUiText(tenantId: String): String? = historyStorage.getString("ui_text_$tenantId", null)

    /** Drops captions that were not shown yet. */
    fun clearCaptionFlow() {
        // tryReceive never suspends, so this empties the channel and returns.
        while (captions.tryReceive().isSuccess) Unit
    }

    fun cancelAllOperations() {
        // Clearing recorder first ends any recording loop. That loop releases its AudioRecord in
        // its finally block.
        recorder = null
        // Halts sound at once. speak still releases the track in its finally block.
        player?.stop()
        // A cancelled scope starts no new coroutine, so recreateScope must run before the next
        // start.
        scope.cancel()
    }

    fun recreateScope() {
        // Coroutines of the cancelled scope are not revived; only new launches run.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    /** Starts recording the microphone until [stop]; ignored while recording or without permission. */
    fun start(context: Context) {
        // A second press, or a key's auto-repeat, while recording starts no second recorder.
        if (recorder != null) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Microphone permission not granted, not recording")
            return
        }
        // Size in bytes, used both for the AudioRecord buffer and for each read chunk.
        val size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        // Set before the launch so the loop's identity check passes from its first pass.
        recorder = audioRecord
        audioRecord.startRecording()
        scope.launch {
            val audio = ByteArrayOutputStream()
            val buffer = ByteArray(size)
            try {
                // Compares identity, not null. A stop followed at once by a new start still ends
                // this loop, because recorder then holds a different object.
                while (recorder === audioRecord) {
                    val read = audioRecord.read(buffer, 0, size)
                    // read can return 0 or a negative error code; only positive counts add audio.
                    if (read > 0) audio.write(buffer, 0, read)
                }
            } finally {
                // Runs even if read throws, so the microphone is always released.
                audioRecord.stop()
                audioRecord.release()
            }
            // stop has already cleared recorder, so a new recording may start while this turn is
            // still running.
            runTurn(audio.toByteArray())
        }
    }

    /** Ends the recording; its coroutine then runs the voice turn. */
    fun stop() {
        recorder = null
    }

    private suspend fun runTurn(pcm: ByteArray) {
        try {
            // Read once for the usage reports. openai reads the key again for the Authorization
            // header.
            val apiKey = setting("api_key", "")
            val audioBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "speech.wav", wav(pcm).toRequestBody("audio/wav".toMediaType()))
                .addFormDataPart("model", "gpt-4o-transcribe")
                .build()
            val transcription = JSONObject(String(fetch(openai("/audio/transcriptions", audioBody))))
            UsageTracker.trackSpeechToText(usageOf(transcription), apiKey)
            val userText = transcription.getString("text").trim()
            // Silence or an empty transcript ends the turn here. Transcription usage is already
            // tracked, but no chat call is made and history is unchanged.
            if (userText.isEmpty()) return

            val userMessage = JSONObject().put("role", "user").put("content", userText)
            // Order is the system prompt, all history, then the new text. With one earlier turn
            // that gives 1 + 2 + 1 = 4 messages.
            val messages = JSONArray().put(JSONObject().put("role", "system").put("content", systemPrompt))
            for (i in 0 until history.length()) messages.put(history.get(i))
            messages.put(userMessage)
            val chat = JSONObject(String(fetch(openai("/chat/completions", jsonBody(JSONObject().put("model", CHAT_MODEL).put("messages", messages))))))
            val answer = chat.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
            // Appended only after the chat call succeeds. If the speech request later fails, the
            // exchange still stays in history.
            history.put(userMessage).put(JSONObject().put("role", "assistant").put("content", answer))
            val turn = ConversationTurn(UUID.randomUUID().toString(), userText, answer, System.currentTimeMillis(), sessionId, "openai", CHAT_MODEL)
            UsageTracker.trackChatCompletion(usageOf(chat), apiKey, turn)

            val speechRequest = JSONObject().put("model", "gpt-4o-mini-tts").put("input", answer).put("voice", "alloy").put("response_format", "pcm")
            val speech = fetch(openai("/audio/speech", jsonBody(speechRequest)))
            // The speech answer has no usage; about four characters of the text make a token.
            val tokens = (answer.length + 3) / 4
            UsageTracker.trackTextToSpeech(UsageData(tokens, 0, tokens), apiKey)
            speak(answer, speech)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Voice turn failed", e)
        }
    }

    /** Plays the 24 kHz PCM, emitting each word on [captionFlow] as its share of the audio is played. */
    private suspend fun speak(text: String, pcm: ByteArray) {
        // MODE_STREAM write blocks until its bytes are queued, which paces each caption with its
        // slice of audio.
        val size = AudioTrack.getMinBufferSize(SPEECH_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        @Suppress("DEPRECATION")
        val track = AudioTrack(AudioManager.STREAM_MUSIC, SPEECH_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM)
        player = track
        try {
            track.play()
            // A leading whitespace run in the answer yields an empty first word, which is still
            // sent and gets its share of audio.
            val words = text.split(Regex("\\s+"))
            words.forEachIndexed { i, word ->
                coroutineContext.ensureActive()
                captions.send(word)
                // Word i gets the bytes from size*i/n to size*(i+1)/n, each rounded down to even
                // so that no 16-bit sample is split. With 1000 bytes and 3 words the slices are
                // 0–332, 332–666 and 666–1000. An odd final byte is never played.
                val from = pcm.size * i / words.size / 2 * 2
                track.write(pcm, from, pcm.size * (i + 1) / words.size / 2 * 2 - from)
            }
        } finally {
            // Cleared on success, failure or cancellation, and before release.
            player = null
            track.release()
        }
    }

    /**
     * No method is set, so the request is a GET.
     */
    private fun backend(path: String) = Request.Builder().url(setting("server_url", DEFAULT_SERVER_URL) + path)

    private fun openai(path: String, body: RequestBody) = Request.Builder()
        .url(setting("openai_url", DEFAULT_OPENAI_URL) + path)
        .header("Authorization", "Bearer ${setting("api_key", "")}")
        .post(body)

    private fun jsonBody(json: JSONObject) = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

    private suspend fun fetch(request: Request.Builder): ByteArray = withContext(Dispatchers.IO) {
        // use closes the response. A non-2xx answer throws an IOException that names the URL and
        // code, for example "… answered 500".
        client.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("${response.request.url} answered ${response.code}")
            response.body!!.bytes()
        }
    }

    private fun usageOf(response: JSONObject): UsageData {
        // A missing usage object gives zeros. Chat field names are tried first, then transcription
        // names, so {"input_tokens":5,"output_tokens":2,"total_tokens":7} gives UsageData(5, 2,
        // 7).
        val usage = response.optJSONObject("usage") ?: JSONObject()
        return UsageData(
            usage.optInt("prompt_tokens", usage.optInt("input_tokens")),
            usage.optInt("completion_tokens", usage.optInt("output_tokens")),
            usage.optInt("total_tokens")
        )
    }

    /** A WAV file of 16 kHz mono 16-bit PCM. */
    private fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(pcm.size).put(pcm).array()
}
