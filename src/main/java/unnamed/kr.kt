package unnamed

import android.content.Context
import android.graphics.Bitmap
import java.util.concurrent.Executor

/** Measures frames for the face-state events; boxes are in 0..1 fractions of the frame. */
object kr {
    /** Mean luminance of the frame, from 0 (black) to 1 (white). */
    fun f(frame: Bitmap): Double = luma(frame).average()

    /** Mean luminance inside the box. */
    fun x(frame: Bitmap, left: Float, top: Float, right: Float, bottom: Float): Double =
        f(crop(frame, left, top, right, bottom))

    /** Sharpness inside the box: the variance of the luminance Laplacian, 0 for a flat crop. */
    fun y(frame: Bitmap, left: Float, top: Float, right: Float, bottom: Float): Double {
        val crop = crop(frame, left, top, right, bottom)
        val w = crop.width
        val l = luma(crop)
        val laplacian = mutableListOf<Double>()
        for (row in 1 until crop.height - 1) for (column in 1 until w - 1) {
            val i = row * w + column
            laplacian += 4 * l[i] - l[i - 1] - l[i + 1] - l[i - w] - l[i + w]
        }
        if (laplacian.isEmpty()) return 0.0
        val mean = laplacian.average()
        return laplacian.sumOf { (it - mean) * (it - mean) } / laplacian.size
    }

    fun G(context: Context): Executor = context.mainExecutor

    /** Throws when the box lies outside the frame or holds no pixel. */
    private fun crop(frame: Bitmap, left: Float, top: Float, right: Float, bottom: Float): Bitmap =
        Bitmap.createBitmap(
            frame,
            (left * frame.width).toInt(),
            (top * frame.height).toInt(),
            ((right - left) * frame.width).toInt(),
            ((bottom - top) * frame.height).toInt()
        )

    private fun luma(frame: Bitmap): DoubleArray {
        val pixels = IntArray(frame.width * frame.height)
        frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
        return DoubleArray(pixels.size) {
            val p = pixels[it]
            (0.299 * (p shr 16 and 255) + 0.587 * (p shr 8 and 255) + 0.114 * (p and 255)) / 255
        }
    }
}
