/*
 * Stores one current tenant id in the "tenant" preferences. init must run before any getter or
 * setter. apply writes to disk later, but getCurrentTenantId sees the new id at once.
 */
package ai.zalvitor.voicechat

import android.content.Context
import android.content.SharedPreferences

/** The current tenant, kept in SharedPreferences across restarts. */
object TenantManager {
    private const val KEY_TENANT_ID = "tenant_id"
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("tenant", Context.MODE_PRIVATE)
    }

    fun getCurrentTenantId(): String? = prefs.getString(KEY_TENANT_ID, null)

    /**
     * An empty or whitespace-only stored id counts as unset.
     */
    fun isValidTenantIdSet(): Boolean = !getCurrentTenantId().isNullOrBlank()

    fun setCurrentTenantId(tenantId: String) {
        prefs.edit().putString(KEY_TENANT_ID, tenantId).apply()
    }

    fun switchTenant(tenantId: String) = setCurrentTenantId(tenantId)
}
