/*
 * Tests the face camera view under Robolectric through an activity, a host whose listener records
 * every event, and the shared device oh3.b.a that the view binds to. Frames reach the view only
 * through oh3.b.a.deliver, and the main looper's clock is moved between them. Models are temp text
 * files that the face landmarker reads: one landmark or blendshape per line, with a blank line
 * between faces. Each test checks the recorded events, the bindings on oh3.b.a or what capture
 * returns.
 */
package expo.modules.haptafacecamera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.time.Duration
import java.util.concurrent.RejectedExecutionException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.oh3
import unnamed.om2
import unnamed.u20
import unnamed.zd

@RunWith(RobolectricTestRunner::class)
class HaptaFaceCameraViewTest {
    /**
     * Events in arrival order; named and states filter them by event name.
     */
    private val events = mutableListOf<Pair<String, Map<String, Any>>>()
    private val activity = Robolectric.buildActivity(om2::class.java).setup().get()
    private val host = zd(activity) { name, payload -> events += name to payload }
    private val view = HaptaFaceCameraView(activity, host)
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * oh3.b.a is one object for the whole process, so without clearing its bindings one test's
     * bound analyzer would get the next test's frames.
     */
    @After
    fun unbind() = oh3.b.a.i()

    private fun attach() {
        activity.setContentView(view)
        looper.idle()
    }

    /** Hands a frame to the camera [after] ms on, and lets the worker and the main looper finish it. */
    private fun frame(bitmap: Bitmap, degrees: Int = 0, after: Long = 100) {
        // With the default of 100 ms, each frame clears the 80 ms drop window; deliver returns
        // only once the analyzer has closed the frame.
        looper.idleFor(Duration.ofMillis(after))
        oh3.b.a.deliver(bitmap, degrees)
        looper.idle()
    }

    /**
     * color takes the column and the row of each pixel; for width 100, index 250 gives x 50 and y
     * 2.
     */
    private fun bitmap(width: Int = 100, height: Int = 100, color: (Int, Int) -> Int = { _, _ -> Color.BLACK }) =
        Bitmap.createBitmap(IntArray(width * height) { color(it % width, it / width) }, width, height, Bitmap.Config.ARGB_8888)

    private fun states() = named("onFaceState")

    private fun named(name: String) = events.filter { it.first == name }.map { it.second }

    /** A face's 264 landmarks: eyes (33, 263) at x 0.4 and 0.6, y 0.4, nose (1) at 0.52, 0.5, others at [rest]. */
    private fun face(rightEye: String = "0.6 0.4", rest: String = "0.5 0.5", shapes: String = "") =
        (0..263).joinToString("\n") { mapOf(1 to "0.52 0.5", 33 to "0.4 0.4", 263 to rightEye)[it] ?: rest } + "\n" + shapes

    /**
     * With no faces the file is empty and yields zero faces; several faces are joined by a blank
     * line.
     */
    private fun model(vararg faces: String) =
        File.createTempFile("face", ".txt").apply { writeText(faces.joinToString("\n\n")) }.path

    @Test
    fun attachedViewBindsTheFrontCameraAndFramesReachAnalyze() {
        attach()
        view.setActive(true)
        looper.idle()
        assertEquals(listOf(emptyMap<String, Any>()), named("onCameraReady"))
        assertEquals(listOf(activity, u20.b), listOf(oh3.b.a.owner, oh3.b.a.camera))
        assertEquals(2, oh3.b.a.useCases.size)
        frame(bitmap())
        // With no model, faceCount is -1, and an all-black frame gives brightness 0.
        assertEquals(listOf(mapOf("faceCount" to -1, "brightness" to 0.0, "modelReady" to false)), states())
    }

    @Test
    fun withoutActivityTheCameraReportsAndStartsOnALaterSetActive() {
        // With no activity, attaching reports an error and binds nothing.
        host.activity = null
        attach()
        assertEquals(listOf(mapOf("message" to "The camera needs the app to be open.")), named("onCameraError"))
        assertEquals(null, oh3.b.a.owner)
        host.activity = activity
        view.setActive(true)
        looper.idle()
        assertEquals(1, named("onCameraReady").size)
    }

    @Test
    fun aStopOrReleaseWhileTheProviderIsPendingBindsNothing() {
        activity.setContentView(view)
        view.setActive(false)
        looper.idle()
        view.setActive(true)
        view.release()
        looper.idle()
        assertEquals(listOf(emptyList<Any>(), emptyList<Any>()), listOf(named("onCameraReady"), oh3.b.a.useCases))
    }

    @Test
    fun framesAfterAStopReachNoAnalyzeAndARestartKeepsTheModel() {
        attach()
        view.setModelPath(model(face()))
        view.setActive(false)
        frame(bitmap())
        assertEquals(emptyList<Any>(), states())
        view.setActive(true)
        looper.idle()
        frame(bitmap())
        assertEquals(listOf(true), states().map { it["modelReady"] })
    }

    @Test
    fun framesBecomeFaceStatesBeforeAndAfterTheModel() {
        attach()
        frame(bitmap())
        view.setModelPath("file://" + model(face(shapes = "eyeBlinkLeft 0.25\neyeBlinkRight 0.75\nmouthSmileLeft 0.5\nmouthSmileRight 0.3")))
        frame(bitmap { _, _ -> Color.WHITE })
        val (before, after) = states()
        assertEquals(mapOf("faceCount" to -1, "brightness" to 0.0, "modelReady" to false), before)
        assertEquals(listOf(1, 1.0, true), listOf(after["faceCount"], after["brightness"], after["modelReady"]))
        assertEquals(0.1, after["yaw"] as Double, 1e-5)
        assertEquals(0.5, after["pitch"] as Double, 1e-5)
        val box = after["box"] as Map<*, *>
        assertEquals(listOf(0.4, 0.4, 0.2, 0.1), listOf("x", "y", "width", "height").map { box[it] as Double }.map { Math.round(it * 1e5) / 1e5 })
        assertEquals(listOf(0.25, 0.75, 0.4), listOf("blinkLeft", "blinkRight", "smile").map { Math.round(after[it] as Double * 1e5) / 1e5 })
    }

    @Test
    fun framesAndEventsWithin80MsAreDropped() {
        attach()
        frame(bitmap())
        frame(bitmap(), after = 50)
        frame(bitmap(), after = 30)
        assertEquals(2, states().size)
    }

    @Test
    fun rotatedFramesAreKeptUpright() {
        attach()
        frame(bitmap(960, 720) { _, _ -> Color.WHITE }, degrees = 90)
        assertEquals(1.0, states().single()["brightness"] as Double, 1e-9)
        assertEquals(listOf(720, 960), view.capture().let { listOf(it["width"], it["height"]) })
    }

    @Test
    fun levelEyesMissingBlendshapesAndFaceCounts() {
        attach()
        view.setModelPath(model(face(rightEye = "0.4 0.4", rest = "0.4 0.4")))
        frame(bitmap())
        val level = states().last()
        assertEquals(listOf(0.0, 0.0, 0.0, 0.0, 0.0), listOf("yaw", "pitch", "blinkLeft", "blinkRight", "smile").map { level[it] })
        view.setModelPath(model())
        frame(bitmap())
        assertEquals(mapOf("faceCount" to 0, "brightness" to 0.0, "modelReady" to true), states().last())
        view.setModelPath(model(face(), face(), face()))
        frame(bitmap())
        assertEquals(2, states().last()["faceCount"])
    }

    @Test
    fun modelLoadingSkipsRepeatsAndReportsFailures() {
        attach()
        val path = model(face())
        view.setModelPath(path)
        frame(bitmap())
        File(path).writeText("")
        view.setModelPath(path)
        view.setModelPath(" ")
        frame(bitmap())
        assertEquals(1, states().last()["faceCount"])
        view.setModelPath("/nowhere/face.txt")
        view.setModelPath(model("not a model line"))
        frame(bitmap())
        val messages = named("onCameraError").map { it["message"] as String }
        assertEquals(2, messages.size)
        assertTrue(messages.all { it.startsWith("Face guidance couldn't start: ") })
    }

    @Test
    fun faceLightAndSharpnessComeFromTheFaceBox() {
        attach()
        view.setModelPath(model(face()))
        frame(bitmap { x, y -> if (x in 40 until 60 && y in 40 until 50) Color.WHITE else Color.BLACK })
        val flat = states().last()
        assertEquals(1.0, flat["faceLight"] as Double, 1e-9)
        assertEquals(0.0, flat["sharpness"])
        frame(bitmap { x, y -> if ((x + y) % 2 == 0) Color.WHITE else Color.BLACK })
        val edged = states().last()
        assertEquals(0.5, edged["faceLight"] as Double, 0.05)
        assertTrue(edged["sharpness"] as Double > 1)
    }

    @Test
    fun landmarkerErrorsReachTheHost() {
        attach()
        view.setModelPath(model(face()))
        frame(bitmap())
        val landmarker = HaptaFaceCameraView::class.java.getDeclaredField("landmarker").apply { isAccessible = true }
        (landmarker.get(view) as com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker)
            .detectAsync(com.google.mediapipe.framework.image.BitmapImageBuilder(bitmap()).build(), 0)
        assertEquals(listOf(mapOf("message" to "Input timestamp must be monotonically increasing.")), named("onCameraError"))
    }

    @Test
    fun captureWritesTheLatestFrameAsAJpeg() {
        attach()
        frame(bitmap(1280, 960))
        val shot = view.capture()
        assertEquals(listOf(960, 720), listOf(shot["width"], shot["height"]))
        val file = File((shot["uri"] as String).removePrefix("file://"))
        assertTrue(file.name.startsWith("face-") && file.parentFile == activity.cacheDir)
        val written = BitmapFactory.decodeFile(file.path)
        assertEquals(listOf(960, 720), listOf(written.width, written.height))
    }

    @Test
    fun captureBeforeAFrameThrowsNoFrame() {
        val error = assertThrows(CodedException::class.java) { view.capture() }
        assertEquals(listOf("ERR_NO_FRAME", "The camera isn't ready yet."), listOf(error.code, error.message))
    }

    @Test
    fun framesUpTo960PxAreWrittenAtTheirOwnSize() {
        attach()
        frame(bitmap(960, 540))
        assertEquals(listOf(960, 540), view.capture().let { listOf(it["width"], it["height"]) })
    }

    @Test
    fun releaseStopsTheCameraAndTheWorker() {
        attach()
        view.release()
        frame(bitmap())
        assertEquals(emptyList<Any>(), states())
        assertThrows(RejectedExecutionException::class.java) { view.setModelPath(model(face())) }
    }
}
