/*
 * Stand-in for the Expo/React Native host, which these machines lack: the base view that it
 * creates, its app context (the current activity, and the listener that takes the view's events)
 * and its activity.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.widget.LinearLayout

open class a91(context: Context, val appContext: zd) : LinearLayout(context) {
    open val shouldUseAndroidLayout = false
}

/** [d] gives the current activity or null; [listener] takes each event's name and payload. */
class zd(var activity: Activity?, val listener: (String, Map<String, Any>) -> Unit) {
    fun d() = activity
}

/** The host's activity, to which the camera is bound. */
open class om2 : Activity()
