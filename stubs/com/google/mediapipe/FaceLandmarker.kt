/*
 * Stand-in for MediaPipe's face landmarker, whose model runtime is native Android code that these
 * machines can't run. It reports the faces that its model file holds, as text: each line `x y` is
 * the face's next landmark (normalized; the n-th such line is landmark n-1), each line `name score`
 * one of its blendshape categories, and a blank line starts the next face.
 */
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.nio.charset.StandardCharsets
import java.util.Optional

class FaceLandmarker private constructor(
    private val options: FaceLandmarkerOptions,
    private val faces: List<Pair<List<NormalizedLandmark>, List<Category>>>
) {
    private var lastTimestamp = Long.MIN_VALUE

    /** Reports up to numFaces faces; a timestamp not above the last one is an error in a live stream. */
    fun detectAsync(image: MPImage, timestamp: Long) {
        if (timestamp <= lastTimestamp) {
            options.errorListener?.invoke(
                IllegalArgumentException("Input timestamp must be monotonically increasing.")
            )
            return
        }
        lastTimestamp = timestamp
        val found = faces.take(options.numFaces)
        val shapes = if (options.blendshapes) Optional.of(found.map { it.second }) else Optional.empty()
        options.resultListener?.invoke(FaceLandmarkerResult(found.map { it.first }, shapes), image)
    }

    /** Nothing native to free here. */
    fun close() {}

    class FaceLandmarkerOptions {
        internal lateinit var base: BaseOptions
        internal var numFaces = 1
        internal var blendshapes = false
        internal var resultListener: ((FaceLandmarkerResult, MPImage) -> Unit)? = null
        internal var errorListener: ((RuntimeException) -> Unit)? = null

        fun setBaseOptions(options: BaseOptions) = apply { base = options }

        /** Only the live stream is stood in for. */
        fun setRunningMode(mode: RunningMode) = this

        fun setNumFaces(count: Int) = apply { numFaces = count }

        fun setOutputFaceBlendshapes(output: Boolean) = apply { blendshapes = output }

        // The text model has no confidences, so these thresholds change nothing.
        fun setMinFaceDetectionConfidence(confidence: Float) = this

        fun setMinFacePresenceConfidence(confidence: Float) = this

        fun setMinTrackingConfidence(confidence: Float) = this

        fun setResultListener(listener: (FaceLandmarkerResult, MPImage) -> Unit) =
            apply { resultListener = listener }

        fun setErrorListener(listener: (RuntimeException) -> Unit) = apply { errorListener = listener }

        fun build() = this

        companion object {
            fun builder() = FaceLandmarkerOptions()
        }
    }

    companion object {
        /** Reads the model text; a buffer that isn't such text throws. */
        fun createFromOptions(context: Context, options: FaceLandmarkerOptions): FaceLandmarker {
            val buffer = checkNotNull(options.base.modelAssetBuffer) { "No model was given." }
            val text = StandardCharsets.UTF_8.newDecoder().decode(buffer.duplicate()).toString()
            val faces = text.split(Regex("\\r?\\n\\s*\\r?\\n")).filter { it.isNotBlank() }.map { face ->
                val landmarks = mutableListOf<NormalizedLandmark>()
                val categories = mutableListOf<Category>()
                for (line in face.lines().filter { it.isNotBlank() }) {
                    val fields = line.trim().split(Regex("\\s+"))
                    val score = fields.getOrNull(1)?.toFloatOrNull()
                    require(fields.size == 2 && score != null) { "Unreadable model line: $line" }
                    val x = fields[0].toFloatOrNull()
                    if (x != null) landmarks += NormalizedLandmark(x, score) else categories += Category(fields[0], score)
                }
                landmarks to categories
            }
            return FaceLandmarker(options, faces)
        }
    }
}

class FaceLandmarkerResult(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val blendshapes: Optional<List<List<Category>>>
) {
    fun faceLandmarks() = landmarks

    fun faceBlendshapes() = blendshapes
}

class NormalizedLandmark(private val x: Float, private val y: Float) {
    fun x() = x

    fun y() = y
}

class Category(private val name: String, private val score: Float) {
    fun categoryName() = name

    fun score() = score
}
