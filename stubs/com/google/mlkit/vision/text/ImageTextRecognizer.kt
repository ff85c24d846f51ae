// Stands in for ML Kit's on-device text recognizer client (the TextRecognizer that
// TextRecognition.getClient hands out): ML Kit recognises on Google Play services' native
// pipeline, which does not run here. This client answers with the blocks, lines and boxes written
// in a text file beside the image, "<image uri>.txt", one text line a line:
//   <block> <left> <top> <right> <bottom> <angle> <text>
// Lines with the same block number make one block, in the order they come; the words of a line are
// its elements, each with the line's box. It cannot tell where a crop lies in the image, so it
// answers with every block of the image. Lines starting with # are comments.
package com.google.mlkit.vision.text

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.media.Image
import android.net.Uri
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import java.io.IOException
import java.nio.ByteBuffer

class ImageTextRecognizer(private val context: Context, private val image: Uri) : TextRecognizer {
    private fun answer(): Task<Text> = try {
        Tasks.forResult(context.contentResolver.openInputStream(Uri.parse("$image.txt"))!!.bufferedReader().use { parse(it.readText()) })
    } catch (e: IOException) {
        Tasks.forException(e)
    }

    override fun process(image: InputImage): Task<Text> = answer()
    override fun process(image: MlImage): Task<Text> = answer()
    override fun process(bitmap: Bitmap, rotationDegrees: Int): Task<Text> = answer()
    override fun process(image: Image, rotationDegrees: Int): Task<Text> = answer()
    override fun process(image: Image, rotationDegrees: Int, matrix: Matrix): Task<Text> = answer()
    override fun process(buffer: ByteBuffer, width: Int, height: Int, rotationDegrees: Int, format: Int): Task<Text> = answer()
    override fun getDetectorType(): Int = Detector.TYPE_TEXT_RECOGNITION
    override fun getOptionalFeatures(): Array<Feature> = emptyArray()
    override fun close() {}

    companion object {
        /** The recognised text the file's lines describe. */
        fun parse(lines: String): Text {
            val blocks = lines.lines().filter { it.isNotBlank() && !it.startsWith("#") }
                .map { it.trim().split(Regex("\\s+"), limit = 7) }
                .groupBy({ it[0] }) { f -> line(Rect(f[1].toInt(), f[2].toInt(), f[3].toInt(), f[4].toInt()), f[5].toFloat(), f[6]) }
                .values.map { lines ->
                    val box = Rect(lines[0].boundingBox)
                    lines.forEach { box.union(it.boundingBox!!) }
                    Text.TextBlock(lines.joinToString("\n") { it.text }, box, corners(box), "und", null, lines)
                }
            return Text(blocks.joinToString("\n") { it.text }, blocks)
        }

        private fun line(box: Rect, angle: Float, text: String) = Text.Line(text, box, corners(box), "und", null,
            text.split(' ').map { Text.Element(it, box, corners(box), "und", null, 1f, angle, emptyList<Any>()) }, 1f, angle)

        private fun corners(box: Rect) =
            listOf(Point(box.left, box.top), Point(box.right, box.top), Point(box.right, box.bottom), Point(box.left, box.bottom))
    }
}
