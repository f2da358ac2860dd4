package com.bradevel.android

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlin.math.abs
import kotlin.math.floor

/**
 * A view of the projected world (x 0..1 around the globe, y 0..0.5 from pole to pole): center is
 * the projected point drawn at anchor(size), and zoom multiplies the pixels per world width.
 */
data class MapCamera(
    val center: Offset = Offset(0.5f, 0.25f),
    val zoom: Float = MIN_ZOOM,
) {
    /** Pixels per world width: at zoom 1 one world spans the viewport's longer side. */
    fun scale(size: Size): Float = maxOf(size.width, size.height) * zoom

    /**
     * Wraps x into one world, so x 1.1 becomes 0.1, and keeps y where the world still covers the
     * viewport's height, or centred on the world when it is shorter than the viewport.
     */
    fun bounded(viewport: Size): MapCamera {
        val x = center.x - floor(center.x)
        if (viewport.width <= 0f || viewport.height <= 0f) return copy(center = Offset(x, center.y))
        val half = viewport.height / 2f / scale(viewport)
        val y = if (half * 2f >= WORLD_HEIGHT) WORLD_HEIGHT / 2f else center.y.coerceIn(half, WORLD_HEIGHT - half)
        return copy(center = Offset(x, y))
    }

    /** Screen position of a projected point, taking the copy of the world nearest the center. */
    fun screen(point: Offset, size: Size): Offset {
        val scale = scale(size)
        val dx = point.x - center.x
        return anchor(size) + Offset((dx - Math.rint(dx.toDouble()).toFloat()) * scale, (point.y - center.y) * scale)
    }

    /** Pans and zooms so that the point under the gesture centroid follows the fingers. */
    fun move(size: Size, centroid: Offset, pan: Offset, zoom: Float): MapCamera {
        val held = center + (centroid - anchor(size)) / scale(size)
        val next = copy(zoom = (this.zoom * zoom).coerceIn(MIN_ZOOM, MAX_ZOOM))
        return next.copy(center = held - (centroid + pan - anchor(size)) / next.scale(size)).bounded(size)
    }

    companion object {
        private const val WORLD_HEIGHT = 0.5f

        fun anchor(size: Size): Offset = Offset(size.width / 2f, size.height / 2f)

        /**
         * Centres on the user and the server (the server's copy nearest the user) and zooms so both
         * fit in the middle 60% of the viewport; one point is shown at zoom 2.5, none at the whole
         * world.
         */
        fun frame(user: Offset?, server: Offset?, viewport: Size): MapCamera {
            if (user == null || server == null) return (user ?: server)?.let { MapCamera(it, 2.5f) } ?: MapCamera()
            val dx = server.x - user.x
            val near = Offset(server.x - Math.rint(dx.toDouble()).toFloat(), server.y)
            val span = maxOf(viewport.width, viewport.height)
            if (span <= 0f) return MapCamera((user + near) / 2f)
            val fit = minOf(
                viewport.width * 0.6f / maxOf(abs(near.x - user.x), 1e-4f),
                viewport.height * 0.6f / maxOf(abs(near.y - user.y), 1e-4f),
            ) / span
            return MapCamera((user + near) / 2f, fit.coerceIn(MIN_ZOOM, MAX_ZOOM))
        }
    }
}
