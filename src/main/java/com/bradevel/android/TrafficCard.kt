/*
 * Renders a traffic card from the sample list in VornTunnel.traffic, which is collected with
 * lifecycle awareness. The newest sample's download and upload rates go through formatRate into
 * two TrafficValue labels, and unless compact is set, the whole list goes to TrafficPlot. A null
 * list and an empty list both leave no newest sample, but they are told apart by the status
 * message shown. The plot animates its vertical scale so the curves ease when the peak rate
 * changes.
 */
package com.bradevel.android

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.NumberFormat

/**
 * Traffic card showing the latest download and upload rates. Unless compact,
 * it also shows a plot of the recent samples: download as a solid line with a
 * gradient fill, upload as a dashed line.
 */
@Composable
fun TrafficCard(compact: Boolean) {
    val samples by VornTunnel.traffic.collectAsStateWithLifecycle()
    // Null becomes an empty list so the plot and lastOrNull need no null checks, while samples
    // keeps the null to pick the status message below.
    val traffic = samples.orEmpty()
    val last = traffic.lastOrNull()
    val download = MaterialTheme.colorScheme.primary
    val upload = MaterialTheme.colorScheme.onSurfaceVariant

    GlassPanel(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(
                horizontal = 16.dp,
                vertical = 8.dp,
            ),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = stringResource(R.string.ui_traffic),
                    style = MaterialTheme.typography.titleSmall,
                )
                if (!compact) {
                    Text(
                        text = stringResource(R.string.ui_last_minute),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Both a null and an empty list land here: null reads as unavailable, empty as still
            // measuring.
            if (last == null) {
                Text(
                    text = stringResource(
                        if (samples == null) R.string.ui_traffic_unavailable
                        else R.string.ui_measuring,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    TrafficValue("↓", stringResource(R.string.ui_download), last.download, download)
                    TrafficValue("↑", stringResource(R.string.ui_upload), last.upload, upload)
                }
            }
            // The guide color passed here is the same onSurfaceVariant used for the upload line,
            // which TrafficPlot makes faint.
            if (!compact) TrafficPlot(traffic, download, upload, MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun TrafficValue(
    arrow: String,
    label: String,
    value: Double,
    color: Color,
) {
    // Keyed on value, so the rate is formatted again only when it changes.
    val formatted = remember(value) { formatRate(value) }
    // Tabular figures keep every digit the same width so the label does not shift as rates change;
    // the semantics replace the arrow text with the spoken label and rate.
    Text(
        text = "$arrow $formatted",
        style = MaterialTheme.typography.labelMedium.copy(
            fontFeatureSettings = "tnum",
        ),
        color = color,
        modifier = Modifier.clearAndSetSemantics { contentDescription = "$label $formatted" },
    )
}

@Composable
private fun TrafficPlot(
    traffic: List<TrafficRate>,
    download: Color,
    upload: Color,
    grid: Color,
) {
    val guide = grid.copy(alpha = 0.17f)
    // The target is 115% of the highest download or upload rate in the list, never below 1000. A
    // peak of 2000 gives 2300, and an empty list gives 1000, animated over 350 ms.
    val scale by animateFloatAsState(
        targetValue = ((traffic.maxOfOrNull { maxOf(it.download, it.upload) } ?: 0.0) * 1.15)
            .coerceAtLeast(1_000.0)
            .toFloat(),
        animationSpec = tween(350),
        label = "Traffic chart scale",
    )
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(40.dp),
    ) {
        // Lines at the top and bottom sit 1dp inside the canvas.
        val inset = 1.dp.toPx()
        val bottom = size.height - inset
        val top = inset

        // Guides at the top, middle and bottom are drawn even when there are too few samples to
        // plot.
        listOf(0f, 0.5f, 1f).forEach { fraction ->
            val y = top + (bottom - top) * fraction
            drawLine(
                color = guide,
                start = Offset(0f, y),
                end = Offset(size.width, y),
            )
        }
        // A curve needs at least two points, so shorter lists show only the guides.
        if (traffic.size < 2) return@Canvas

        // Room for 60 samples, newest at the right edge.
        val spacing = size.width / TRAFFIC_WINDOW_SECONDS
        // Puts the last sample on the right edge: with spacing 5 and 10 samples, startX is width
        // minus 45.
        val startX = size.width - spacing * (traffic.size - 1)

        fun points(select: (TrafficRate) -> Double): List<Offset> = traffic.mapIndexed { index, rate ->
            val value = (select(rate) / scale).toFloat().coerceIn(0f, 1f)
            Offset(startX + index * spacing, bottom - (bottom - top) * value)
        }

        // Each segment is a cubic with both control points at the horizontal midpoint, at the
        // previous and current heights, so the curve leaves and meets each point flat.
        fun smooth(values: List<Offset>, closeToBaseline: Boolean): Path {
            val path = Path()
            // Never read, since index 0 only moves the pen.
            var previous = Offset.Zero
            values.forEachIndexed { index, point ->
                if (index == 0) {
                    path.moveTo(point.x, point.y)
                } else {
                    val midpoint = (previous.x + point.x) / 2f
                    path.cubicTo(midpoint, previous.y, midpoint, point.y, point.x, point.y)
                }
                previous = point
            }
            // The last point is already at size.width, so the fill drops straight to the baseline,
            // runs back to startX, and closes up to the first point.
            if (closeToBaseline) {
                path.lineTo(size.width, bottom)
                path.lineTo(startX, bottom)
                path.close()
            }
            return path
        }

        val downloadPoints = points { it.download }
        val uploadPoints = points { it.upload }
        val downloadPath = smooth(downloadPoints, false)
        val downloadArea = smooth(downloadPoints, true)
        val uploadPath = smooth(uploadPoints, false)

        // The fill is drawn before the lines so they stay on top; it fades from 22% alpha toward
        // transparent going down.
        drawPath(
            path = downloadArea,
            brush = Brush.verticalGradient(listOf(download.copy(alpha = 0.22f), Color.Transparent)),
        )
        drawPath(
            path = downloadPath,
            color = download,
            style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
        )
        // Upload is thinner and dashed, 4dp on and 3dp off, so it stays distinct where it overlaps
        // download.
        drawPath(
            path = uploadPath,
            color = upload,
            style = Stroke(
                width = 1.5f.dp.toPx(),
                cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(4.dp.toPx(), 3.dp.toPx()),
                ),
            ),
        )
    }
}

/** Human units per second; whole numbers in B/s, at most one decimal in larger units. */
private fun formatRate(bytesPerSecond: Double): String {
    val units = listOf("B/s", "KB/s", "MB/s", "GB/s")
    var value = bytesPerSecond
    var unit = 0
    // Divides by 1000 until below 1000 or at GB/s. For 1534000 this gives 1534 and then 1.534 in
    // MB/s, shown as 1.5 MB/s in an English locale.
    while (value >= 1_000 && unit < units.lastIndex) {
        value /= 1_000
        unit += 1
    }
    // Uses the default locale's grouping and decimal separator, so a rate beyond 1000 GB/s stays
    // in GB/s with grouping.
    val formatter = NumberFormat.getNumberInstance()
    formatter.maximumFractionDigits = if (unit == 0) 0 else 1
    return "${formatter.format(value)} ${units[unit]}"
}
