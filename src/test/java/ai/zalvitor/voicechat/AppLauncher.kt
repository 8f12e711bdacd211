package ai.zalvitor.voicechat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.FileOutputStream

/**
 * The app's start here (Robolectric is its host): MainActivity against the stub server on port 8089,
 * one voice turn on the logo with fed microphone audio, then what it shows is printed and saved to
 * target/screen.png. Plain `mvn test` does not run it; the README's start command does.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher : ServerTest() {

    @Test
    fun launch() {
        val url = "http://127.0.0.1:8089"
        app.getSharedPreferences("settings", 0).edit().putString("server_url", url)
            .putString("openai_url", "$url/v1").putString("api_key", "sk-local-stub-key").commit()
        val activity = startActivity()
        waitFor { logged("MainActivity", "tenants from server") && logged("PttManager", "prompt loaded") }
        val logo = activity.findViewById<View>(R.id.logo)
        holdToTalk(logo)
        Thread.sleep(1000)
        waitFor { true }
        ShadowLog.getLogsForTag("MainActivity").forEach { println("log: ${it.msg}") }
        println("Tenant: ${activity.findViewById<TextView>(R.id.tenantName).text}")
        println("Captions: ${activity.captionText.text}")
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
