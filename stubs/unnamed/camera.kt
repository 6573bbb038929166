/*
 * Stand-in for the camera library and the camera device, which these machines lack. Its futures
 * are done when made and its executors run at once, so the provider chain resolves as it is built;
 * binding records the activity and use cases, unbinding clears them, and the device (h30.deliver)
 * hands the frames that its caller gives to each bound analysis stream. It has no frames of its own.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.util.Size
import android.view.View
import expo.modules.haptafacecamera.HaptaFaceCameraView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

/** A future that is done when made: [get] gives its value or throws its error. */
open class co2(internal val value: Any?, internal val error: Exception? = null) {
    fun a(listener: Runnable, executor: Executor) = executor.execute(listener)
    fun get(): Any? = if (error != null) throw ExecutionException(error) else value
}

/** A chainable future wrapping another. */
class dq1(future: co2) : co2(future.value, future.error)

object z95 {
    /** Applies [function] to the input's value on [executor]; a failure of either fails the result. */
    fun R(input: co2, function: (Any?) -> Any?, executor: Executor): dq1 {
        lateinit var result: co2
        executor.execute {
            result = try { co2(function(input.get())) } catch (error: Exception) { co2(null, error) }
        }
        return dq1(result)
    }

    /** Nothing here cancels a future, so the future serves as its own view. */
    fun K(future: co2): co2 = future
}

object z52 {
    fun m() = Executor { it.run() }
}

/** Function objects of the chain; case 9 hands a frame to the view, the others hand on to [x]. */
class sh0(private val x: Any, private val n: Int) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(v: Any?): Any? =
        if (n == 9) (x as HaptaFaceCameraView).analyze(v as h32) else (x as (Any?) -> Any?)(v)
}

class d74(x: (Any?) -> Any?, n: Int) : (Any?) -> Any? by x

class p03(x: (Any?) -> Any?, n: Int) : (Any?) -> Any? by x

/** Gives the provider of the shared state. */
class jg(n: Int) : (Any?) -> Any? {
    override fun invoke(v: Any?): Any? = oh3(oh3.b.a)
}

/** Initialises the library instance: with no device to open, it is ready at once. */
class s(private val cameraX: j40, n: Int) : (Any?) -> Any? {
    override fun invoke(v: Any?): Any? = cameraX
}

/** Hands the library instance to the shared state. */
class vh0(private val state: h30, private val cameraX: j40, context: Context, n: Int) : (Any?) -> Any? {
    override fun invoke(v: Any?): Any? {
        state.cameraX = cameraX
        return null
    }
}

/** Listener on the init future: a failed init is dropped, so the next start tries again. */
class eq1(n: Int, private val future: co2, private val reset: p52) : Runnable {
    override fun run() {
        if (future.error != null) reset.state.b = null
    }
}

class p52(val state: h30)

/** The camera library instance for a context. */
class j40(val context: Context, config: Any?)

class em2

object cm2 {
    val a = HashMap<Int, em2>()
}

object g2 {
    fun f(context: Context) = context.deviceId
}

/** Shared provider state, and the device whose bindings it holds. */
class h30 {
    val a = Any()
    var b: Any? = null
    var c: co2 = co2(null)
    var e: em2? = null
    var cameraX: j40? = null
    var owner: om2? = null
    var camera: u20? = null
    var useCases: List<Any> = emptyList()

    fun i() {
        owner = null
        camera = null
        useCases = emptyList()
    }

    /**
     * The camera device: hands [frame], sensor-oriented and to be turned by [degrees], to each
     * bound analysis stream's analyzer on its executor, and returns once the analyzer closed it.
     */
    fun deliver(frame: Bitmap, degrees: Int) {
        for (analysis in useCases.filterIsInstance<l02>()) {
            val analyzer = analysis.t ?: continue
            val proxy = h32(frame, degrees)
            analysis.s.execute { analyzer(proxy) }
            proxy.closed.await()
        }
    }
}

/** The camera provider over the shared state [a]. */
class oh3(val a: h30) {
    /** Binds the use cases to the activity with the camera; the library must be initialised. */
    fun a(activity: om2, camera: u20, vararg useCases: Any) {
        checkNotNull(this.a.cameraX) { "The camera library isn't initialised." }
        this.a.owner = activity
        this.a.camera = camera
        this.a.useCases = useCases.toList()
    }

    companion object b {
        val a = h30()
    }
}

enum class u20 { b }

/** Mutable options: [m] sets one; [e] gives the copy that a config keeps. */
class aa3(private val options: MutableMap<Any, Any?> = mutableMapOf()) {
    fun m(key: Any, value: Any?) {
        options[key] = value
    }

    companion object {
        fun e(options: aa3) = aa3(options.options.toMutableMap())
    }
}

class k40(n: Int) {
    val i = aa3()
}

class sy(n: Int) {
    val n = aa3()
}

class vg3(options: aa3)

class o02(options: aa3) {
    companion object {
        val n = "backpressure"
        val X = "outputFormat"
    }
}

object c22 {
    val A = "resolution"

    /** Frames come at the size they are handed in, so no output option can be out of range here. */
    fun b0(config: Any) {}
}

class w44(aspectRatio: w53, resolution: x44)

enum class w53 { x }

class x44(size: Size)

/** The preview use case; nothing is drawn here. */
class ug3(config: vg3) {
    var r: Executor? = null

    fun G(surfaceProvider: Any) {}

    companion object {
        val y = z52.m()
    }
}

/** The analysis use case: frames go to the analyzer [t] on the executor [s]. */
class l02(config: o02) {
    val q = Any()
    var r: Pipeline? = null
    var t: ((Any?) -> Any?)? = null
    lateinit var s: Executor

    /** Called when the first analyzer is set; there is no pipeline to start here. */
    fun p() {}

    class Pipeline {
        val q0 = Any()
        var i: ((Any?) -> Any?)? = null
        var Z: Executor? = null
    }
}

/** One frame from the device, sensor-oriented; [close] lets the next one come. */
class h32(internal val bitmap: Bitmap, private val degrees: Int) {
    internal val closed = CountDownLatch(1)

    fun K() = Info()

    fun close() = closed.countDown()

    inner class Info {
        fun c() = degrees
    }
}

object do1 {
    fun k(frame: h32): Bitmap = frame.bitmap
}

/** The preview view; nothing draws into it here. */
class eh3(context: Context) : View(context) {
    var scaleType = ch3.FILL_CENTER
    var implementationMode = bh3.COMPATIBLE
    val surfaceProvider: Any get() = this
}

enum class ch3 { FILL_CENTER }

enum class bh3 { COMPATIBLE }
