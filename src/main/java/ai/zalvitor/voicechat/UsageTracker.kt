package ai.zalvitor.voicechat

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object UsageTracker {
    private const val TAG = "UsageTracker"
    private const val OP_SPEECH_TO_TEXT = "st"
    private const val OP_CHAT_COMPLETION = "cc"
    private const val OP_TEXT_TO_SPEECH = "ts"
    private const val OP_SEARCH_EMBEDDING = "se"
    private const val MODEL_GPT4O_TRANSCRIBE = "g4t"
    private const val MODEL_GPT4O_MINI = "g4m"
    private const val MODEL_GPT4O_MINI_TTS = "g4s"
    private const val MODEL_TEXT_EMBEDDING_3_SMALL = "t3s"
    private const val SOURCE_CLIENT = "c"
    private const val USAGE_ENDPOINT = "https://usage.example/usage"
    private const val MAX_RETRY_COUNT = 5

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each 10 s timeout caps how long a failed post holds an IO thread.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    fun trackSpeechToText(usage: UsageData, apiKey: String) {
        trackUsage(usage, OP_SPEECH_TO_TEXT, MODEL_GPT4O_TRANSCRIBE, apiKey, null)
    }

    /**
     * Only chat completions can carry a conversation, so the other operations are never retried.
     */
    fun trackChatCompletion(usage: UsageData, apiKey: String, conversation: ConversationTurn? = null) {
        trackUsage(usage, OP_CHAT_COMPLETION, MODEL_GPT4O_MINI, apiKey, conversation)
    }

    fun trackTextToSpeech(usage: UsageData, apiKey: String) {
        trackUsage(usage, OP_TEXT_TO_SPEECH, MODEL_GPT4O_MINI_TTS, apiKey, null)
    }

    fun trackSearchEmbedding(usage: UsageData, apiKey: String) {
        trackUsage(usage, OP_SEARCH_EMBEDDING, MODEL_TEXT_EMBEDDING_3_SMALL, apiKey, null)
    }

    private fun trackUsage(
        usage: UsageData,
        operation: String,
        model: String,
        apiKey: String,
        conversation: ConversationTurn?,
        // Read when the record is made, so a retry after a tenant switch still posts under the
        // turn's own tenant.
        tenantId: String? = TenantManager.getCurrentTenantId()
    ) {
        // Runs on the IO dispatcher so the blocking execute() never holds the caller;
        // SupervisorJob keeps one failed post from cancelling the others.
        scope.launch {
            try {
                // A missing tenant drops the record before the conversation is stored, so it is
                // never retried.
                if (tenantId.isNullOrBlank()) {
                    Log.w(TAG, "Cannot track usage: Tenant ID not set")
                    return@launch
                }

                val keyHash = extractKeyHash(apiKey)
                if (keyHash.isBlank()) {
                    Log.w(TAG, "Cannot track usage: Invalid API key format")
                    return@launch
                }

                val json = JSONObject().apply {
                    put("op", operation)
                    put("model", model)
                    put("usage", JSONObject().apply {
                        put("prompt_tokens", usage.promptTokens)
                        put("completion_tokens", usage.completionTokens)
                        put("total_tokens", usage.totalTokens)
                    })
                    put("rs", 200)
                    put("key_hash", keyHash)
                    put("src", SOURCE_CLIENT)

                    if (conversation != null) {
                        put("conversation", JSONObject().apply {
                            put("turn_id", conversation.turnId)
                            put("user_input", conversation.userInput)
                            put("ai_response", conversation.aiResponse)
                            put("timestamp", conversation.timestamp)
                            put("session_id", conversation.sessionId)
                            put("model_provider", conversation.modelProvider)
                            put("model_name", conversation.modelName)
                        })
                    }
                }

                // The charset is declared because the JSON may hold non-ASCII conversation text.
                val requestBody = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                val request = Request.Builder()
                    .url(PttManager.usageUrl ?: USAGE_ENDPOINT)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-Tenant-ID", tenantId)
                    .post(requestBody)
                    .build()

                // Store conversation for potential retry if it exists
                if (conversation != null) {
                    // Stored before the request so the turn stays pending if the call fails or the
                    // process dies; it is removed only on a 2xx response.
                    ConversationStorage.storePendingConversation(conversation)
                }

                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // Remove from storage if successful
                        if (conversation != null) {
                            ConversationStorage.removeConversation(conversation.turnId)
                        }
                    } else {
                        // Handle retry for conversations
                        if (conversation != null) {
                            handleConversationRetry(conversation, apiKey, tenantId)
                        }
                        Log.w(TAG, "Failed to post usage data: ${response.code} ${response.message}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error posting usage data", e)
                // Handle retry for conversations
                if (conversation != null) {
                    handleConversationRetry(conversation, apiKey, tenantId)
                }
            }
        }
    }

    private fun handleConversationRetry(conversation: ConversationTurn, apiKey: String, tenantId: String?) {
        // Retries stop once retryCount reaches MAX_RETRY_COUNT (5); the turn then stays in pending
        // storage because nothing removes it.
        if (conversation.retryCount < MAX_RETRY_COUNT) {
            // Exponential backoff: 1s, 2s, 4s, 8s, 16s
            val delayMs = (1000L * (1 shl conversation.retryCount))
            scope.launch {
                delay(delayMs)
                // Update retry count and attempt retry
                conversation.retryCount++
                conversation.lastAttempt = System.currentTimeMillis()
                // Trigger retry by calling trackUsage again with dummy usage data and the turn's key
                // and tenant
                trackUsage(UsageData(0, 0, 0), OP_CHAT_COMPLETION, MODEL_GPT4O_MINI, apiKey, conversation, tenantId)
            }
        }
    }

    // The key hash is the last 8 characters of the API key
    private fun extractKeyHash(apiKey: String): String {
        // Returns "" for keys under 8 characters, which trackUsage treats as invalid and drops
        // without retry. Example: "sk-abcdef123456" gives "ef123456".
        return if (apiKey.length >= 8) apiKey.takeLast(8) else ""
    }
}
