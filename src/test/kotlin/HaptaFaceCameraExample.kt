/*
 * Drives the face camera view with still images named on the command line and prints every event
 * the host listener receives. It reads the frame paths and an optional model path from system
 * properties and stops early when none are given or any is missing. It then attaches the view to
 * an activity and hands each decoded image to the shared camera device with the given rotation.
 * Finally it prints the capture result and releases the view.
 */
package expo.modules.haptafacecamera

import android.graphics.BitmapFactory
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.oh3
import unnamed.om2
import unnamed.zd

/**
 * The host's part: mvn -q test -Dtest=HaptaFaceCameraExample -Dframes=a.png,b.jpg
 * [-Dmodel=face.txt] [-Drotation=90] hands each image to the camera as a frame, 100 ms apart,
 * prints every event, then captures and releases.
 */
@RunWith(RobolectricTestRunner::class)
class HaptaFaceCameraExample {
    @Test
    fun run() {
        val frames = System.getProperty("frames").orEmpty().split(",").filter { it.isNotBlank() }
        val model = System.getProperty("model")
        // The model is optional; listOfNotNull drops it when absent, so only paths that were given
        // are checked.
        val missing = (frames + listOfNotNull(model)).filterNot { File(it).isFile }
        if (frames.isEmpty() || missing.isNotEmpty()) {
            return println(if (frames.isEmpty()) "No frames: give -Dframes=a.png,b.jpg" else "Not found: $missing")
        }
        val activity = Robolectric.buildActivity(om2::class.java).setup().get()
        val view = HaptaFaceCameraView(activity, zd(activity) { name, payload -> println("$name $payload") })
        view.setModelPath(model)
        activity.setContentView(view)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        for (path in frames) {
            val bitmap = BitmapFactory.decodeFile(path) ?: return println("Not an image: $path")
            // Moving the clock 100 ms first keeps each frame clear of the 80 ms window in which
            // frames are dropped.
            looper.idleFor(Duration.ofMillis(100))
            oh3.b.a.deliver(bitmap, System.getProperty("rotation")?.toInt() ?: 0)
            // Runs the events that the frame posted to the main looper before the next image is
            // decoded.
            looper.idle()
        }
        println("capture ${view.capture()}")
        view.release()
    }
}
