package ai.zalvitor.voicechat

import android.content.Context
import android.content.SharedPreferences

/** Conversation turns whose usage post has not yet succeeded, kept by turnId. */
object ConversationStorage {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("pending_conversations", Context.MODE_PRIVATE)
    }

    fun storePendingConversation(conversation: ConversationTurn) {
        prefs.edit().putString(conversation.turnId, conversation.toString()).apply()
    }

    fun removeConversation(turnId: String) {
        prefs.edit().remove(turnId).apply()
    }
}
