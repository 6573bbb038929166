/* Stand-in for MediaPipe's task options, part of the face landmarker that these machines can't run. */
package com.google.mediapipe.tasks.core

import java.nio.ByteBuffer

class BaseOptions(var modelAssetBuffer: ByteBuffer? = null) {
    fun setModelAssetBuffer(buffer: ByteBuffer) = apply { modelAssetBuffer = buffer }

    fun build() = this

    companion object {
        fun builder() = BaseOptions()
    }
}
