/*
 * Drives the OCR flow under Robolectric on a signed-in screen. It writes a white PNG with a black
 * bar, plus a ".txt" file beside it holding the recognizer's lines, and answers the photo picker
 * with that file's Uri. Each step then waits through settle until the expected label or view
 * appears. The message counts as sent when any web view other than the study one has evaluated
 * JavaScript containing OCR_SET_TEXT; its fields are pulled out by regex and Base64-decoded.
 */
package app.ocr

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.canhub.cropper.CropImageView
import com.rendalia.android.AppScreen
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** OCR through the screen: an image picked from SRS home's side navigation, "select all", the dictionary panel. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class OcrScreenTest {
    /**
     * Koin's global context and the Firebase sign-in outlive a single test, so both are cleared
     * after each one.
     */
    @After fun stop() { stopKoin(); runBlocking { Firebase.auth.signOut() } }

    /**
     * Pre-order walk: the view itself, then each child's subtree in index order; a non-ViewGroup
     * yields only itself.
     */
    private fun View.all(): List<View> = listOf(this) +
        ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

    @Test
    fun pickedImageSelectAllSendsTextToDictionary() {
        val screen = AppScreen.signedIn()
        val activity = screen.activity
        // This web view is left out of the search for the sent message, so its own scripts cannot
        // match.
        val study = screen.webView("rendaliaCoreApiTransmit")!!

        // The picked image, and beside it what the recognizer reads on it: two vertical columns.
        val image = File(activity.cacheDir, "page.png")
        val bitmap = Bitmap.createBitmap(300, 320, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        Canvas(bitmap).drawRect(150f, 10f, 240f, 310f, android.graphics.Paint().apply { color = Color.BLACK })
        image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The second line's text comes first in the expected result, so file order is not reading
        // order.
        File(image.path + ".txt").writeText("1 150 10 190 310 90 勉強する\n2 200 10 240 310 90 日本語を\n")

        screen.click("") // SRS home's one button: the language icon that opens the side navigation
        assertTrue("side navigation", screen.settle { screen.shows("Select image") })
        screen.click("Select image")
        // Peeking leaves the started intent queued, so the next line can still take it.
        assertTrue("photo picker", screen.settle { shadowOf(activity).peekNextStartedActivityForResult() != null })
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        assertTrue("OCR screen", screen.settle { screen.shows("Select all") })
        // single() fails if the screen holds no crop view or more than one.
        val crop = activity.window.decorView.all().filterIsInstance<CropImageView>().single()
        assertTrue("image loaded", screen.settle { crop.wholeImageRect != null })
        // The tree is scanned again on each call, so a web view added later is still found; it
        // gives null until a script contains OCR_SET_TEXT.
        val sent = { activity.window.decorView.all().filterIsInstance<WebView>().filter { it !== study }
            .mapNotNull { shadowOf(it).lastEvaluatedJavascript }.firstOrNull { "OCR_SET_TEXT" in it } }
        // Lets the screen run before the check, so the null below means nothing was sent
        // unprompted.
        screen.settle(2)
        assertNull("nothing read before a crop", sent())

        screen.click("Select all")
        assertTrue("OCR_SET_TEXT to the dictionary", screen.settle { sent() != null })
        // Returns the quoted value after "key: "; the !! fail the test at once if the message or
        // key is missing.
        val detail = { key: String -> Regex("$key: \"([^\"]*)\"").find(sent()!!)!!.groupValues[1] }
        val text = String(Base64.decode(detail("text"), Base64.DEFAULT))
        println("--- the dictionary got: text $text, lang ${detail("lang")}, fileName ${detail("fileName")}")
        // Read right to left as Japanese columns, on a crop of the whole image.
        assertEquals("日本語を勉強する", text)
        val png = Base64.decode(detail("image"), Base64.DEFAULT)
        val cropped = BitmapFactory.decodeByteArray(png, 0, png.size)
        // Select all crops the whole 300 by 320 bitmap, so the decoded PNG keeps its full size.
        assertEquals(300 to 320, cropped.width to cropped.height)
    }
}
