/*
 * Token counts of one model call, as passed to UsageTracker's track methods.
 */
package ai.zalvitor.voicechat

data class UsageData(val promptTokens: Int, val completionTokens: Int, val totalTokens: Int)
