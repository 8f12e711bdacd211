/*
 * One transcribed user utterance and its chat answer, with ids, time and model names.
 */
package ai.zalvitor.voicechat

data class ConversationTurn(
    val turnId: String,
    val userInput: String,
    val aiResponse: String,
    val timestamp: Long,
    val sessionId: String,
    val modelProvider: String,
    val modelName: String,
    var retryCount: Int = 0,
    var lastAttempt: Long = 0L
)
