/* Stand-in for MediaPipe's image wrapper, part of the face landmarker that these machines can't run. */
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build() = MPImage(bitmap)
}

class MPImage(val bitmap: Bitmap)
