/*
 * Turns transform gestures on the map into new camera states. Each event cancels and clears any
 * running camera move job, then replaces the camera with the result of move for the current size,
 * centroid, pan and zoom.
 */
package com.bradevel.android

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.Job

private class CameraGestureHandler(
    private val cameraMove: MutableState<Job?>,
    private val camera: MutableState<MapCamera>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { centroid, pan, zoom, _ ->
            // A manual gesture overrides any running camera animation
            cameraMove.value?.cancel()
            cameraMove.value = null
            // Rotation is dropped; only centroid, pan and zoom reach move.
            camera.value = camera.value.move(size.toSize(), centroid, pan, zoom)
        }
    }
}
