package ai.zalvitor.voicechat

import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var scrollView: NestedScrollView
    lateinit var captionText: TextView
    private lateinit var tenantName: TextView
    private var emulatorPttButton: Button? = null
    private lateinit var availableTenants: List<String>

    private val requestAudioPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (!isGranted) {
                Toast.makeText(this, "Microphone permission is required for push-to-talk.", Toast.LENGTH_LONG).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Hide the ActionBar for full-screen experience
        supportActionBar?.hide()
        
        setContentView(R.layout.activity_main)

        // Set status bar color
        window.statusBarColor = Color.parseColor("#002395")

        // Init tenant manager and history storage
        TenantManager.init(applicationContext)
        PttManager.initHistoryStorage(applicationContext)
        ConversationStorage.init(applicationContext)
        
        // Load available tenants from server asynchronously
        availableTenants = listOf("tenant1", "tenant2", "StudioA") // fallback
        lifecycleScope.launch {
            try {
                // This replaces the fallback list whenever the server call returns, and the tap
                // cycle goes on from the current tenant's place in the server's list.
                availableTenants = PttManager.getAvailableTenantsFromServer()
                currentTenantIndex = availableTenants.indexOf(TenantManager.getCurrentTenantId()).takeIf { it >= 0 } ?: 0
                Log.d("MainActivity", "Loaded ${availableTenants.size} tenants from server: $availableTenants")
            } catch (e: Exception) {
                Log.e("MainActivity", "Failed to load tenants from server, using fallback", e)
            }
        }
        
        // If no valid tenant is stored, tenant1 becomes the default before the name is shown and
        // the prompt is updated.
        if (!TenantManager.isValidTenantIdSet()) {
            TenantManager.setCurrentTenantId("tenant1")
        }

        // Ask mic permission (needed for PTT)
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous. Views are set up regardless of the outcome, and a
            // denial only shows a toast.
            requestAudioPermission.launch(android.Manifest.permission.RECORD_AUDIO)
        }

        // Find views (must match R.id in the layout XML)
        scrollView = findViewById(R.id.scrollView)
        captionText = findViewById(R.id.captionText)
        tenantName = findViewById(R.id.tenantName)
        
        // Initialize tenant name display
        tenantName.text = TenantManager.getCurrentTenantId() ?: "Unknown"

        // Update system prompt for the initial tenant
        lifecycleScope.launch {
            try {
                PttManager.updateSystemPromptForCurrentTenant()
            } catch (e: Exception) {
                Log.e("MainActivity", "Failed to initialize system prompt", e)
            }
        }
        
        // Setup tenant switching functionality
        setupTenantSwitching()
        
        // Setup soft PTT button on the logo
        setupSoftPttButton()
        
        // Log emulator detection and build info
        val isEmulator = isRunningOnEmulator()
        Log.d("MainActivity", "Emulator detection: $isEmulator")
        if (isEmulator) setupEmulatorPttButton()
        Log.d("MainActivity", "Build info - FINGERPRINT: ${Build.FINGERPRINT}")
        Log.d("MainActivity", "Build info - MODEL: ${Build.MODEL}")
        Log.d("MainActivity", "Build info - MANUFACTURER: ${Build.MANUFACTURER}")

        // Set initial welcome text (UI-only)
        captionText.text = "Welcome! Press and hold the ZalviTor logo to speak with your AI assistant."

        // Collect streaming captions from PttManager (what the model is currently saying)
        lifecycleScope.launch {
            PttManager.captionFlow.collect { chunk ->
                captionText.append(chunk + " ") // add a space between chunks
                autoScrollIfAtBottom()
            }
        }
    }

    /** Keep newest text in view only if user is already at the bottom. */
    fun autoScrollIfAtBottom() {
        // Check if we can still scroll down (meaning we're NOT at the bottom)
        if (!scrollView.canScrollVertically(1)) {
            // We're at the bottom, auto-scroll to show new content
            scrollView.post {
                // post defers the scroll until after the appended text has been laid out, so it
                // reaches the new bottom.
                scrollView.fullScroll(View.FOCUS_DOWN)
            }
        }
        // If we can still scroll down, user has manually scrolled up, so don't auto-scroll
    }

    /** Setup tenant switching by tapping the tenant name */
    private fun setupTenantSwitching() {
        // Initialize tenant index based on current tenant
        // indexOf returns -1 for a null or unlisted tenant id, which falls back to the first
        // entry.
        currentTenantIndex = availableTenants.indexOf(TenantManager.getCurrentTenantId()).takeIf { it >= 0 } ?: 0
        
        tenantName.setOnClickListener {
            switchToNextTenant()
        }
    }
    
    private var currentTenantIndex = 0
    private var lastSwitchTime = 0L
    
    /** Switch to the next tenant in the list */
    private fun switchToNextTenant() {
        val now = System.currentTimeMillis()
        // lastSwitchTime starts at 0, so the first tap always passes. Taps within 500 ms of the
        // last accepted switch are dropped.
        if (now - lastSwitchTime < 500) {
            return // Debounce rapid clicks
        }
        lastSwitchTime = now
        
        // Modulo wraps around and keeps the index valid even if the list was replaced with one of
        // a different size. With 3 tenants, index 2 becomes (2 + 1) % 3 = 0. availableTenants must
        // be non-empty, because a size of zero makes % throw ArithmeticException.
        currentTenantIndex = (currentTenantIndex + 1) % availableTenants.size
        val newTenant = availableTenants[currentTenantIndex]
        
        // Update UI immediately for instant feedback
        tenantName.text = newTenant
        tenantName.invalidate() // Force immediate UI update
        
        Toast.makeText(this, "Switched to tenant: $newTenant", Toast.LENGTH_SHORT).show()
        
        // Saving has to happen before TenantManager.switchTenant below, so the history and UI text
        // are stored under the old tenant id, which is the one the log line reports.
        try {
            // Save current tenant's history and UI text
            PttManager.saveCurrentTenantHistory()
            val uiText = captionText.text.toString()
            Log.d("MainActivity", "Saving UI text for tenant: ${TenantManager.getCurrentTenantId()}, length: ${uiText.length}")
            PttManager.saveCurrentTenantUiText(uiText)
            
        } catch (e: Exception) {
            Log.w("MainActivity", "History save failed, continuing with switch", e)
        }
        
        // Cancel current operations and clear UI
        PttManager.cancelAllOperations()
        // This runs only after the caption text was read for saving above, so the saved copy still
        // holds the old tenant's captions.
        captionText.text = ""
        PttManager.clearCaptionFlow()
        
        // Recreate the PttManager scope
        PttManager.recreateScope()
        
        // Switch to the new tenant
        TenantManager.switchTenant(newTenant)
        
        // Load new tenant's history and UI text
        lifecycleScope.launch {
            // Loading runs asynchronously after the switch. If no saved UI text exists, the
            // caption stays empty.
            try {
                PttManager.loadTenantHistory(newTenant)
                val savedUiText = PttManager.loadTenantUiText(newTenant)
                Log.d("MainActivity", "Loading UI text for tenant: $newTenant, found: ${savedUiText != null}, length: ${savedUiText?.length ?: 0}")
                if (savedUiText != null) {
                    captionText.text = savedUiText
                    Log.d("MainActivity", "Restored UI text for tenant: $newTenant")
                }
            } catch (e: Exception) {
                Log.w("MainActivity", "History load failed, using default", e)
            }
        }
    }
    
    /** Check if we're running on an emulator */
    private fun isRunningOnEmulator(): Boolean {
        return (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emu64xa")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MODEL.contains("sdk_gphone")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.MANUFACTURER.contains("Google") && Build.MODEL.contains("sdk"))
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || "google_sdk" == Build.PRODUCT)
    }
    
    /** Setup soft PTT button on the logo */
    private fun setupSoftPttButton() {
        val logo = findViewById<ImageView>(R.id.logo)
        logo.setOnTouchListener { view, event ->
            when (event.action) {
                // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this
                // listener, including the matching UP.
                MotionEvent.ACTION_DOWN -> {
                    Log.d("MainActivity", "Soft PTT Button pressed - starting recording")
                    PttManager.start(this)
                    true
                }
                // CANCEL also stops recording, so recording does not stay on when the gesture is
                // taken away from the view.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    Log.d("MainActivity", "Soft PTT Button released - stopping recording")
                    PttManager.stop()
                    true
                }
                else -> false
            }
        }
        Log.d("MainActivity", "Soft PTT button setup complete")
    }
    
    /** Setup emulator PTT button for testing */
    private fun setupEmulatorPttButton() {
        Log.d("MainActivity", "setupEmulatorPttButton() called")
        
        // Create PTT button for emulator in the main layout
         val button = Button(this).apply {
             text = "Hold to Talk (PTT)"
             textSize = 16f
             setTextColor(Color.WHITE)
             setBackgroundColor(Color.parseColor("#FF1976D2"))
             setPadding(32, 24, 32, 24)
         }
         
         Log.d("MainActivity", "Button created, now finding layout...")
         
         // Find the main container and add button below the existing content
         val decorView = window.decorView
         val contentView = decorView.findViewById<ViewGroup>(android.R.id.content)
         
         Log.d("MainActivity", "DecorView found: ${decorView.javaClass.simpleName}")
         Log.d("MainActivity", "ContentView found: ${contentView?.javaClass?.simpleName}")
         
         // The button is added only when the first child of the content view is a LinearLayout.
         // Otherwise just an error is logged.
         val mainLayout = contentView?.getChildAt(0) as? LinearLayout
         Log.d("MainActivity", "Main layout found: ${mainLayout?.javaClass?.simpleName}")
         
         mainLayout?.let { layout ->
             Log.d("MainActivity", "Main layout child count: ${layout.childCount}")
             
             // Create layout parameters for the button
             val layoutParams = LinearLayout.LayoutParams(
                 LinearLayout.LayoutParams.MATCH_PARENT,
                 LinearLayout.LayoutParams.WRAP_CONTENT
             ).apply {
                 setMargins(32, 16, 32, 16) // margins around the button
             }
             
             // Insert the button at index 2 of the main layout
             layout.addView(button, 2, layoutParams)
             Log.d("MainActivity", "PTT button added to main layout successfully at index 2")
             Log.d("MainActivity", "Main layout child count after adding button: ${layout.childCount}")
         } ?: run {
             Log.e("MainActivity", "Could not find main layout to add PTT button")
         }
         
         emulatorPttButton = button
         
         // Set up touch listener for PTT functionality
         emulatorPttButton?.setOnTouchListener { view, event ->
             when (event.action) {
                 MotionEvent.ACTION_DOWN -> {
                     Log.d("MainActivity", "Emulator PTT Button pressed - starting recording")
                     emulatorPttButton?.text = "Recording... (Release to stop)"
                     emulatorPttButton?.setBackgroundColor(Color.RED)
                     PttManager.start(this)
                     true
                 }
                 MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                     Log.d("MainActivity", "Emulator PTT Button released - stopping recording")
                     emulatorPttButton?.text = "Hold to Talk (PTT)"
                     emulatorPttButton?.setBackgroundColor(Color.parseColor("#FF1976D2"))
                     PttManager.stop()
                     true
                 }
                 else -> false
             }
         }
        
        Log.d("MainActivity", "Emulator PTT button added for testing")
     }

    /** Get all views recursively */
    private fun getAllViews(parent: ViewGroup, views: MutableList<View>) {
        // Depth-first, with each parent added before its own descendants.
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            views.add(child)
            if (child is ViewGroup) {
                getAllViews(child, views)
            }
        }
    }

    /**
     * Handle device PTT keys (key codes 188 and 1078):
     * press = start, release = stop.
     * Also handle scroll wheel (key codes 1083/1082) for text display navigation.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Handle scroll wheel events for text display navigation
        when (event.keyCode) {
            1083 -> { // scroll up
                // Only ACTION_DOWN is consumed, 100 px per step. The matching ACTION_UP for these
                // codes falls through to super.dispatchKeyEvent.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    scrollView.smoothScrollBy(0, -100)
                    return true
                }
            }
            1082 -> { // scroll down
                if (event.action == KeyEvent.ACTION_DOWN) {
                    scrollView.smoothScrollBy(0, 100)
                    return true
                }
            }
        }
        
        // Handle PTT keys
        if (event.keyCode == 188 || event.keyCode == 1078) {
            // Key auto-repeat delivers further ACTION_DOWN events while the key is held, and each
            // one reaches PttManager.start.
            when (event.action) {
                KeyEvent.ACTION_DOWN -> PttManager.start(this)   // user pressed PTT
                KeyEvent.ACTION_UP   -> PttManager.stop()        // user released PTT
            }
            // Both press and release are consumed, so the system never handles these key codes.
            return true // consume the PTT key
        }
        return super.dispatchKeyEvent(event)
    }
}
