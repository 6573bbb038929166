/*
 * Shows a camera preview and sends analysis frames through a MediaPipe face landmarker, turning
 * each result into throttled face-state events for JavaScript. startCamera gets the provider and
 * binds a preview and an analysis stream. That stream's frames reach analyze on one worker thread,
 * which rotates each frame upright, keeps it as the latest frame and feeds a smaller copy to the
 * landmarker; the landmarker's listener then calls onResult. setModelPath loads the model on the
 * same worker, and until it exists analyze emits brightness-only states. capture writes the shared
 * latest frame to a JPEG, and release stops the camera and frees the model after queued work.
 */
package expo.modules.haptafacecamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Size
import android.widget.LinearLayout
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.viewevent.EventDispatcher
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import unnamed.a91
import unnamed.aa3
import unnamed.bh3
import unnamed.c22
import unnamed.ch3
import unnamed.cm2
import unnamed.co2
import unnamed.d74
import unnamed.do1
import unnamed.dq1
import unnamed.eh3
import unnamed.em2
import unnamed.eq1
import unnamed.g2
import unnamed.h30
import unnamed.h32
import unnamed.j40
import unnamed.jg
import unnamed.k40
import unnamed.kr
import unnamed.l02
import unnamed.o02
import unnamed.oh3
import unnamed.om2
import unnamed.p03
import unnamed.p52
import unnamed.s
import unnamed.sh0
import unnamed.sy
import unnamed.u20
import unnamed.ug3
import unnamed.vg3
import unnamed.vh0
import unnamed.w44
import unnamed.w53
import unnamed.x44
import unnamed.z52
import unnamed.z95
import unnamed.zd

/**
 * Camera preview that analyses frames with MediaPipe's face landmarker and reports face
 * presence, position, pose, lighting and blendshape cues through `onFaceState`.
 */
class HaptaFaceCameraView(context: Context, appContext: zd) : a91(context, appContext) {
    
    /**
     * Set only once the provider future resolves, so a stopCamera before that point changes
     * nothing but the flag.
     */
    private var cameraProvider: oh3? = null
    private val onFaceState by EventDispatcher()
    private val onCameraReady by EventDispatcher()
    private val onCameraError by EventDispatcher()
    /**
     * Compared in setModelPath so resending the same path doesn't reload the model.
     */
    private var modelPath: String? = null
    @Volatile
    private var landmarker: FaceLandmarker? = null
    /**
     * Prevents a second bind; it is cleared on failure or stop so startCamera can run again.
     */
    private var started = false
    /**
     * Frames within 80 ms of the last analysed one are dropped; frames at 1000, 1050 and 1080 ms
     * are analysed at 1000 and 1080 only.
     */
    private var lastAnalysed = 0L
    private var lastTimestamp = 0L
    // Face-state events are throttled to one per 80 ms.
    private var lastEmit = 0L
    /**
     * Newest upright full-size frame, shared by analyze, onResult and capture, and only touched
     * under frameLock.
     */
    private var latestFrame: Bitmap? = null
    @Volatile
    private var latestBrightness: Double = 0.0
    
    private val previewView = eh3(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        )
        // Fill, center-cropped: fills the view in any aspect, nothing stretched.
        scaleType = ch3.FILL_CENTER
        implementationMode = bh3.COMPATIBLE
    }
    
    override val shouldUseAndroidLayout = true
    
    // Single background thread for frame analysis and model loading.
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set by setActive; onAttachedToWindow starts the camera only while it is true.
     */
    private var active = true
    private val frameLock = Any()

    init {
        addView(previewView)
    }

    /**
     * startCamera returns early while the view is detached, so an earlier setActive(true) takes
     * effect here.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (active) startCamera()
    }

    private fun startCamera() {
        // Repeated calls are harmless: a call while already bound, or one made before the view is
        // attached, does nothing.
        if (started || !isAttachedToWindow) return
        val activity = appContext.d() as? om2
        // With no activity, started stays false, so a later attach or setActive(true) tries again.
        if (activity == null) {
            onCameraError(mapOf("message" to "The camera needs the app to be open."))
            return
        }
        // Set before the asynchronous work, so calls that arrive while the provider is pending
        // don't start a second bind.
        started = true
        // Obtain the shared camera provider, initialising CameraX on first use.
        val lifecycleProvider: h30 = oh3.b.a
        val initialized: co2
        synchronized(lifecycleProvider.a) {
            // Below API 34 every caller uses device id 0; the registry keeps one scope per id and
            // creates it on first use.
            val deviceId = if (Build.VERSION.SDK_INT >= 34) g2.f(context) else 0
            val registry = cm2.a
            val deviceScope: em2
            synchronized(registry) {
                var scope = registry[deviceId]
                if (scope == null) {
                    scope = em2()
                    registry[deviceId] = scope
                }
                deviceScope = scope
            }
            lifecycleProvider.e = deviceScope
            val pending = lifecycleProvider.b as dq1?
            initialized = if (pending != null) {
                pending
            } else {
                val cameraX = j40(context, null)
                val base = lifecycleProvider.c
                val chained = if (base is dq1) base else dq1(base)
                val configured = z95.R(chained, sh0(s(cameraX, 9), 14), z52.m())
                val ready = z95.R(
                    configured,
                    d74(sh0(vh0(lifecycleProvider, cameraX, context, 1), 15), 26),
                    z52.m()
                )
                // Stored here so the next startCamera takes the reuse branch above.
                lifecycleProvider.b = ready
                ready.a(eq1(0, ready, p52(lifecycleProvider)), z52.m())
                z95.K(ready)
            }
        }
        val future = z95.R(initialized, d74(p03(jg(24), 11), 26), z52.m())
        // Any exception from get or from the binding ends in the catch, which clears started so a
        // later start can retry.
        future.a(Runnable {
            // A stop or release while the provider was pending cleared started, so nothing is bound.
            if (!started) return@Runnable
            try {
                val provider = future.get() as oh3
                cameraProvider = provider
                val previewConfig = vg3(aa3.e(k40(1).i))
                c22.b0(previewConfig)
                val preview = ug3(previewConfig)
                preview.r = ug3.y
                preview.G(previewView.surfaceProvider)
                // Analysis stream targeting 960x720.
                val analysisBuilder = sy(2)
                analysisBuilder.n.m(c22.A, w44(w53.x, x44(Size(960, 720))))
                analysisBuilder.n.m(o02.n, 0)
                analysisBuilder.n.m(o02.X, 2)
                val analysisConfig = o02(aa3.e(analysisBuilder.n))
                c22.b0(analysisConfig)
                val analysis = l02(analysisConfig)
                // Hands every frame to analyze() on the worker.
                val analyzer = sh0(this, 9)
                // The analyzer and worker are installed under the analysis lock; an existing
                // pipeline is updated too, so both use the same worker.
                synchronized(analysis.q) {
                    val pipeline = analysis.r
                    if (pipeline != null) {
                        val wrapped = sh0(analyzer, 10)
                        synchronized(pipeline.q0) {
                            pipeline.i = wrapped
                            pipeline.Z = worker
                        }
                    }
                    if (analysis.t == null) analysis.p()
                    analysis.s = worker
                    analysis.t = analyzer
                }
                // Makes the same call as stopCamera, then binds the preview and the analysis
                // stream to the activity.
                provider.a.i()
                provider.a(activity, u20.b, preview, analysis)
                onCameraReady(emptyMap())
            } catch (error: Exception) {
                started = false
                onCameraError(
                    mapOf(
                        "message" to (error.message ?: "The front camera couldn't be opened.")
                    )
                )
            }
        }, kr.G(context))
    }

    private fun stopCamera() {
        // A stop before the provider resolves leaves cameraProvider null, so only the flag
        // changes.
        started = false
        cameraProvider?.let { it.a.i() }
    }

    fun release() {
        stopCamera()
        // The native face model is released on the worker, after any pending work.
        worker.execute { landmarker?.close(); landmarker = null }
        // The close that is already queued still runs, but the worker takes no new tasks.
        worker.shutdown()
    }
    
    private fun emit(state: Map<String, Any>) {
        val now = SystemClock.uptimeMillis()
        // All states share one 80 ms window, so an error state at 1000 ms drops a result state
        // that arrives at 1050 ms.
        if (now - lastEmit < 80) return
        lastEmit = now
        // post dispatches the event on the view's UI thread rather than on the worker or listener
        // thread.
        post { onFaceState(state) }
    }

    /** Runs on the worker thread for each analysis frame; never touches the preview view. */
    fun analyze(proxy: h32) {
        try {
            val now = SystemClock.uptimeMillis()
            // The early return still goes through finally, so frames that are skipped are closed
            // too.
            if (now - lastAnalysed < 80) return
            lastAnalysed = now
            
            // Bitmaps come out sensor-oriented; rotate them upright.
            val upright = do1.k(proxy).let { frame ->
                val degrees = proxy.K().c()
                // At 90 degrees the bitmap turns a quarter, so a 960x720 frame becomes 720x960.
                if (degrees == 0) {
                    frame
                } else {
                    val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
                    Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, matrix, true)
                }
            }
            // Stored before the model check, so capture works even before any model is loaded.
            synchronized(frameLock) { latestFrame = upright }
            latestBrightness = kr.f(upright)
            val model = landmarker
            // faceCount -1 marks a frame that wasn't analysed, which keeps it apart from a real
            // count of 0.
            if (model == null) {
                emit(
                    mapOf(
                        "faceCount" to -1,
                        "brightness" to latestBrightness,
                        "modelReady" to false
                    )
                )
                return
            }
            
            // Timestamps must strictly increase for the live-stream landmarker.
            val timestamp = maxOf(SystemClock.uptimeMillis(), lastTimestamp + 1)
            lastTimestamp = timestamp
            // Nothing is returned; results come back through the listener set in loadLandmarker,
            // which calls onResult.
            model.detectAsync(
                BitmapImageBuilder(forDetection(upright)).build(), timestamp
            )
        } catch (error: Exception) {
            // A failed frame is reported but doesn't stop the analysis.
            emit(
                mapOf(
                    "faceCount" to -1,
                    "brightness" to latestBrightness,
                    "error" to (error.message ?: "frame failed")
                )
            )
        } finally {
            // Runs on every path, including throttled and failed frames.
            proxy.close()
        }
    }

    /** Scales the frame down to at most 480 px on its long side for the landmarker. */
    private fun forDetection(frame: Bitmap): Bitmap {
        // A 960x720 frame gives 480/960 = 0.5 and a 480x360 copy; frames already 480 px or smaller
        // pass through. The aspect ratio is kept, so normalized landmarks still map onto the full
        // frame.
        val scale = 480.0f / max(frame.width, frame.height)
        if (scale >= 1.0f) return frame
        return Bitmap.createScaledBitmap(
            frame,
            (frame.width * scale).toInt(),
            (frame.height * scale).toInt(),
            true
        )
    }
    
    /** Turns a landmarker result into a face-state event. */
    private fun onResult(result: FaceLandmarkerResult) {
        // faceCount covers up to the two faces requested, but only the first face is measured.
        val faces = result.faceLandmarks()
        val cue = mutableMapOf<String, Any>(
            "faceCount" to faces.size,
            "brightness" to latestBrightness,
            "modelReady" to true
        )
        if (faces.isNotEmpty()) {
            val face = faces[0]
            // Landmarks 33 and 263 act as the two eye points for the span and the midpoint.
            val leftEye = face[33]
            val rightEye = face[263]
            // Head pose from the nose tip (landmark 1) relative to the eye midpoint,
            // normalized by the horizontal eye distance.
            val eyeSpan = abs(rightEye.x() - leftEye.x())
            val eyeMidY = (leftEye.y() + rightEye.y()) / 2f
            // Eyes at x 0.4 and 0.6 with the nose at 0.52 give span 0.2 and yaw (0.52−0.5)/0.2 =
            // 0.1. A span under 0.0001 reports 0, which avoids dividing by almost zero.
            cue["yaw"] =
                if (eyeSpan < 0.0001f) 0.0 else
                    ((face[1].x() - (leftEye.x() + rightEye.x()) / 2f) / eyeSpan).toDouble()
            // Eyes at y 0.40 with the nose at 0.50 and span 0.2 give pitch 0.5.
            cue["pitch"] =
                if (eyeSpan < 0.0001f) 0.0 else
                    ((face[1].y() - eyeMidY) / eyeSpan).toDouble()
            // Normalized bounding box of all landmarks.
            val left = face.minOf { it.x() }
            val top = face.minOf { it.y() }
            val right = face.maxOf { it.x() }
            val bottom = face.maxOf { it.y() }
            // Landmarks are normalized, so the box is in 0..1 fractions of the frame, which lets
            // the crops below apply them to the full-size frame.
            cue["box"] = mapOf(
                "x" to left.toDouble(),
                "y" to top.toDouble(),
                "width" to (right - left).toDouble(),
                "height" to (bottom - top).toDouble()
            )
            // The lock is held only for the read; the crops run outside it.
            val frame = synchronized(frameLock) { latestFrame }
            if (frame != null) {
                try {
                    cue["faceLight"] = kr.x(frame, left, top, right, bottom)
                    cue["sharpness"] = kr.y(frame, left, top, right, bottom)
                } catch (_: Exception) {
                    // A crop hiccup must not cost the other cues.
                }
            }
            // Blendshapes are optional; when they are absent, every score below falls back to 0.
            val shapes = result.faceBlendshapes().orElse(null)?.firstOrNull()
            // Looks up a category by name in the first face's list and returns 0 when the name
            // isn't there.
            fun score(name: String): Double =
                (shapes?.firstOrNull { it.categoryName() == name }?.score() ?: 0.0f).toDouble()
            // MediaPipe's blendshapes: how closed each eye is, and how wide the smile reads.
            cue["blinkLeft"] = score("eyeBlinkLeft")
            cue["blinkRight"] = score("eyeBlinkRight")
            cue["smile"] =
                (score("mouthSmileLeft") + score("mouthSmileRight")) / 2.0
        }
        // Also emitted when no face is found, as faceCount 0 with brightness.
        emit(cue)
    }
    
    /** Runs on the worker thread. */
    private fun loadLandmarker(path: String) {
        try {
            // The path may carry a file:// prefix.
            val bytes = File(path.removePrefix("file://")).readBytes()
            // The model is handed over as a direct buffer in native byte order.
            val model = ByteBuffer.allocateDirect(bytes.size).apply {
                order(ByteOrder.nativeOrder())
                put(bytes)
                rewind()
            }
            // LIVE_STREAM mode is why analyze calls detectAsync with rising timestamps and why
            // results come back through a listener.
            val options = FaceLandmarker.FaceLandmarkerOptions.builder()
                .setBaseOptions(BaseOptions.builder().setModelAssetBuffer(model).build())
                .setRunningMode(RunningMode.LIVE_STREAM)
                // Up to two faces, so a second person shows up in faceCount.
                .setNumFaces(2)
                .setOutputFaceBlendshapes(true)
                .setMinFaceDetectionConfidence(0.5f)
                .setMinFacePresenceConfidence(0.5f)
                .setMinTrackingConfidence(0.5f)
                .setResultListener { result, _ -> onResult(result) }
                .setErrorListener { error ->
                    // Runtime errors from the landmarker are reported to JS.
                    onCameraError(mapOf("message" to (error.message ?: "Face guidance failed.")))
                }
                .build()
            // Close any previously loaded model before replacing it; if the new one fails, none is
            // kept.
            landmarker?.close()
            landmarker = null
            landmarker = FaceLandmarker.createFromOptions(context, options)
        } catch (error: Exception) {
            // Load failures are reported on the UI thread.
            post {
                onCameraError(
                    mapOf(
                        "message" to "Face guidance couldn't start: ${error.message}"
                    )
                )
            }
        }
    }
    
    /**
     * Saves the latest frame, scaled to at most 960 px on its long side, as a JPEG in the cache
     * directory.
     */
    @Throws(CodedException::class, IOException::class)
    fun capture(): Map<String, Any> {
        // Throws ERR_NO_FRAME until analyze has stored a frame.
        val frame = synchronized(frameLock) { latestFrame }
            ?: throw CodedException(
                "ERR_NO_FRAME", "The camera isn't ready yet.", null
            )
        // A 1280x960 frame gives 0.75 and a 960x720 JPEG; smaller frames are written at their own
        // size.
        val scale = min(1.0f, 960.0f / max(frame.width, frame.height))
        val scaled = if (scale < 1.0f) Bitmap.createScaledBitmap(
            frame, (frame.width * scale).toInt(), (frame.height * scale).toInt(), true
        ) else frame
        val file = File(context.cacheDir, "face-${System.currentTimeMillis()}.jpg")
        file.outputStream().use { output ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 92, output)
        }
        // Width and height are those of the written image, after scaling.
        return mapOf(
            "uri" to Uri.fromFile(file).toString(),
            "width" to scaled.width,
            "height" to scaled.height
        )
    }
    
    fun setActive(value: Boolean) {
        active = value
        // Stopping leaves the worker and the landmarker alive, so turning it back on needs no
        // model reload.
        if (value) startCamera() else stopCamera()
    }

    fun setModelPath(path: String?) {
        // A repeated path is ignored, so resent props don't reload the model.
        if (path == modelPath) return
        modelPath = path
        // The model is loaded on the worker.
        if (path != null && path.isNotBlank()) worker.execute { loadLandmarker(path) }
    }
}
