/*
 * Robolectric tests of MainActivity against ServerTest's mock server. They cover the start screen
 * and the microphone request, the /tenants list driving tenant taps, per-tenant captions and chat
 * history across switches, key-driven caption scrolling, and an extra PTT button on emulator
 * builds. Network and audio run on background coroutines, so each test waits through waitFor on
 * log lines, view text or recorded requests. Chat history is checked in the recorded
 * /v1/chat/completions bodies.
 */
package ai.zalvitor.voicechat

import android.content.pm.PackageManager
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ServerTest() {

    private fun MainActivity.tenantName() = findViewById<TextView>(R.id.tenantName)

    /**
     * Messages of the index-th chat request, in arrival order.
     */
    private fun chatMessages(index: Int) = body(requests("/v1/chat/completions")[index]).getJSONArray("messages")

    @Test
    fun startShowsDefaultTenantAndWelcomeAndAsksForTheMicrophone() {
        val activity = startActivity()
        assertEquals("tenant1", activity.tenantName().text.toString())
        assertTrue(activity.captionText.text.startsWith("Welcome! Press and hold"))
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(Color.parseColor("#002395"), activity.window.statusBarColor)
        // The permission request made during setup is answered as denied, which must produce the
        // toast.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Microphone permission is required for push-to-talk.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun serverTenantListDrivesTheNextTapAndEachTenantsPromptIsFetched() {
        val activity = startActivity()
        // The mock lists alpha then tenant1. Starting from the default tenant1, one tap must show
        // alpha.
        waitFor { logged("MainActivity", "Loaded 2 tenants") && logged("PttManager", "prompt loaded for tenant: tenant1") }
        activity.tenantName().performClick()
        assertEquals("alpha", activity.tenantName().text.toString())
        waitFor { logged("PttManager", "prompt loaded for tenant: alpha") }
    }

    @Test
    fun switchKeepsEachTenantsCaptionsAndHistoryAndDropsQuickTaps() {
        val activity = startActivity()
        val logo = activity.findViewById<View>(R.id.logo)
        waitFor { logged("MainActivity", "Loaded 2 tenants") }
        holdToTalk(logo)
        waitFor { activity.captionText.text.endsWith("I heard you. ") }
        val tenant1Captions = activity.captionText.text.toString()
        activity.tenantName().performClick()
        // This second tap comes right after the first and must be ignored, leaving alpha current.
        activity.tenantName().performClick()
        assertEquals("alpha", TenantManager.getCurrentTenantId())
        assertEquals("Switched to tenant: alpha", ShadowToast.getTextOfLatestToast())
        // A tenant without saved UI text starts with empty captions.
        assertEquals("", activity.captionText.text.toString())
        waitFor { logged("PttManager", "prompt loaded for tenant: alpha") }
        holdToTalk(logo)
        // alpha has no history yet, so only the system message and the user text are sent.
        assertEquals(2, chatMessages(1).length())
        Thread.sleep(500)
        activity.tenantName().performClick()
        // Switching back must restore tenant1's saved caption text exactly.
        waitFor { activity.captionText.text.toString() == tenant1Captions }
        holdToTalk(logo)
        // The first request held the system message, any earlier history H and the user text, so
        // this equals H + 1.
        val tenant1History = chatMessages(0).length() - 1
        // The third request adds the first turn's user and assistant messages: 1 + H + 2 + 1 = (H
        // + 1) + 3. The first answer sits at index H + 2, and nothing from alpha's turn appears.
        assertEquals(tenant1History + 3, chatMessages(2).length())
        assertEquals("Hi, I heard you.", chatMessages(2).getJSONObject(tenant1History + 1).getString("content"))
    }

    @Test
    fun scrollWheelKeysScrollTheCaptions() {
        val activity = startActivity()
        val scrollView = activity.findViewById<NestedScrollView>(R.id.scrollView)
        activity.captionText.text = (1..200).joinToString("\n") { "line $it" }
        waitFor { scrollView.canScrollVertically(1) }
        // Key 1082 must scroll the captions down by at least 100 px, and 1083 must scroll them
        // back to the top.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 1082))
        // computeScroll advances a running smooth scroll before scrollY is read.
        waitFor { scrollView.computeScroll(); scrollView.scrollY >= 100 }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 1083))
        waitFor { scrollView.computeScroll(); scrollView.scrollY == 0 }
    }

    @Test
    fun emulatorBuildShowsAPttButtonThatTalksLikeTheLogo() {
        // With an emulator fingerprint the activity must add a button, expected as the root
        // layout's third child.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64xa:14")
        val activity = startActivity()
        val main = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        val button = main.getChildAt(2) as Button
        assertEquals("Hold to Talk (PTT)", button.text.toString())
        holdToTalk(button)
        waitFor { activity.captionText.text.endsWith("Hi, I heard you. ") }
    }
}
