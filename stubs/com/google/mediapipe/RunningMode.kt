/* Stand-in for MediaPipe's running modes, part of the face landmarker that these machines can't run. */
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { LIVE_STREAM }
