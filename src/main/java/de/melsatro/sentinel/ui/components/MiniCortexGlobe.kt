/*
 * Draws a small animated globe: a layered dark sphere with a cloud of graph nodes and edges
 * projected from 3D inside it, coloured by category and shaded by depth. The node and edge
 * snapshot comes from a shared store, and a listener replaces it whenever the store pushes an
 * update. A frame loop advances the Y rotation only while animation is enabled in the store and
 * the system power-saver is off; otherwise the globe is drawn frozen at 25 degrees. On each draw,
 * nodes are scaled and rotated into reusable arrays. Edges and pulses are drawn from those arrays
 * first, then the indices are depth-sorted so nodes are painted far to near.
 */
package de.melsatro.sentinel.ui.components

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.melsatro.sentinel.gamification.CortexGamificationStore
import de.melsatro.sentinel.sync.MiniCortexStore
import kotlinx.coroutines.isActive
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Renders the globe at a fixed square size; alpha both fades the cortex and shrinks its node cloud
 * toward the centre, and animate only brightens edges and does not start rotation.
 */
@Composable
fun MiniCortexGlobe(
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    animate: Boolean = false,
    alpha: Float = 1.0f
) {
    val context = LocalContext.current
    // The store may be null, so every later use is a safe call; with no store the snapshot stays
    // null and no nodes or edges are drawn.
    val store = remember { MiniCortexStore.getInstance(context) }
    // The level held here caps how many nodes are drawn, through getMaxVisibleNodes in the draw
    // block.
    val gamStore = remember { CortexGamificationStore.getInstance(context) }
    val levelState = gamStore.levelState
    // The initial value is taken once; later values arrive only through the listener registered
    // below.
    var snapshot by remember { mutableStateOf(store?.getSnapshot()) }

    // Keyed on store so the listener is removed before a new one is added if the instance ever
    // changes, and it never outlives the composable.
    DisposableEffect(store) {
        val listener = object : MiniCortexStore.SnapshotListener {
            override fun onSnapshotUpdated(newSnapshot: MiniCortexStore.CortexSnapshot) { snapshot = newSnapshot }
        }
        store?.addListener(listener)
        onDispose {
            store?.removeListener(listener)
        }
    }

    // The cast is nullable, so a missing service reads as power-save off.
    val powerManager = remember(context) { context.getSystemService(Context.POWER_SERVICE) as? PowerManager }
    var isPowerSaveMode by remember { mutableStateOf(powerManager?.isPowerSaveMode ?: false) }

    // Keeps isPowerSaveMode current while the composable is shown, so switching power-saver on
    // stops the rotation loop through shouldAnimate.
    DisposableEffect(context) {
        val intentFilter = IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                isPowerSaveMode = powerManager?.isPowerSaveMode ?: false
            }
        }
        context.registerReceiver(receiver, intentFilter)
        onDispose {
            // Unregistering is wrapped so an exception thrown during disposal does not propagate.
            try {
                context.unregisterReceiver(receiver)
            } catch (e: Exception) {
                // Ignore if missing
            }
        }
    }

    // Reading the store's state value during composition makes this recompose when the animation
    // setting changes; without a store it falls back to the static check.
    val animEnabled = store?.animationEnabledState?.value ?: MiniCortexStore.isAnimationEnabled(context)
    val shouldAnimate = !isPowerSaveMode && animEnabled

    var rotY by remember { mutableFloatStateOf(25f) }
    // Keyed on shouldAnimate, so the loop is cancelled when animation turns off and restarts from
    // the kept rotY when it turns back on.
    LaunchedEffect(shouldAnimate) {
        if (!shouldAnimate) return@LaunchedEffect
        // Zero means no frame seen yet; the first frame only records its timestamp so the first
        // step is not measured from time zero.
        var lastTime = 0L
        while (isActive) {
            withFrameNanos { time ->
                if (lastTime == 0L) {
                    lastTime = time
                } else {
                    // Whole milliseconds; frames under 33 ms leave lastTime untouched, so time
                    // accumulates until a step is taken, limiting updates to roughly 30 per
                    // second.
                    val dt = (time - lastTime) / 1_000_000
                    if (dt >= 33L) {
                        // 360 degrees per 22,000 ms is one turn every 22 seconds; for example, a
                        // 33 ms step adds 33 * 360 / 22000 = 0.54 degrees.
                        rotY = (rotY + dt * 360f / 22_000f) % 360f
                        lastTime = time
                    }
                }
            }
        }
    }

    // Indexed by node category; getOrElse falls back to entry 1 for negative or out-of-range
    // categories.
    val palette = remember {
        listOf(
            Color(0xFFF59E0B), // Amber (0)
            Color(0xFF38BDF8), // Sky (1)
            Color(0xFFFBBF24), // Light amber (2)
            Color(0xFF34D399), // Emerald (3)
            Color(0xFFC084FC), // Purple (4)
            Color(0xFF2DD4BF), // Teal (5)
            Color(0xFFFB923C), // Orange (6)
            Color(0xFFA78BFA), // Violet (7)
            Color(0xFFF87171), // Red (8)
            Color(0xFFF43F5E), // Rose (9)
            Color(0xFFEAB308)  // Yellow (10)
        )
    }

    // Caps the scratch arrays; nodeCount is never above this, so indices into them stay in bounds.
    val MAX_NODES = 128
    // These arrays are remembered and overwritten each draw, so no per-frame allocation occurs for
    // node data.
    val projX = remember { FloatArray(MAX_NODES) }
    val projY = remember { FloatArray(MAX_NODES) }
    val nodeDepths = remember { FloatArray(MAX_NODES) }
    val nodeScales = remember { FloatArray(MAX_NODES) }
    val visibleSortedIndices = remember { IntArray(MAX_NODES) }
    val path = remember { Path() }

    val clampedAlpha = alpha.coerceIn(0f, 1f)

    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // rotY is read inside the draw block, so its changes redraw the canvas; when not
            // animating the fixed 25-degree view is used.
            val rotationYDeg = if (shouldAnimate) rotY else 25f
            // size here is the Dp parameter, which shadows the DrawScope size, so the geometry
            // follows the requested size.
            val sizePx = size.toPx()
            val radius = sizePx / 2f
            val center = Offset(x = radius, y = radius)
            val orbR = radius * 0.9f

            // 1. Surface Shadow
            val shadowOffsetY = center.y + orbR * 0.82f
            // Ellipse under the lower part of the orb, 1.4 orbR wide and 0.28 orbR tall.
            drawOval(
                color = Color(0x35000000),
                topLeft = Offset(center.x - orbR * 0.7f, shadowOffsetY),
                size = Size(orbR * 1.4f, orbR * 0.28f)
            )

            // 2. Base Body
            drawCircle(
                brush = Brush.radialGradient(
                    0.0f to Color(0xF20F172A),
                    0.6f to Color(0xFA080E20),
                    0.9f to Color(0xFF030712),
                    1.0f to Color(0x18030712),
                    center = center,
                    radius = orbR
                ),
                radius = orbR,
                center = center
            )

            // 3. Inner Glass Glow
            val glassCenter = Offset(
                x = center.x - orbR * 0.15f,
                y = center.y - orbR * 0.25f
            )
            drawCircle(
                brush = Brush.radialGradient(
                    0.0f to Color(0x2838BDF8),
                    0.7f to Color.Transparent,
                    center = glassCenter,
                    radius = orbR * 0.85f
                ),
                radius = orbR,
                center = center
            )

            // 4. Orbit Math Constants
            val focalLength = 135f
            // Fixed tilt in radians about the X axis, applied after the Y rotation so the orbit is
            // seen slightly from above or below.
            val tiltXRad = 0.28
            val sinX = sin(tiltXRad).toFloat()
            val cosX = cos(tiltXRad).toFloat()

            // Near-zero alpha skips the whole clipped cortex pass; the body, rim and spots are
            // still drawn.
            if (clampedAlpha > 0.001f) {
                path.reset()
                // Rect(center, radius) builds the square bounding a circle, so nodes are clipped
                // to 94% of the orb and never cross the rim.
                path.addOval(androidx.compose.ui.geometry.Rect(center, orbR * 0.94f))
                // Saved size and canvas state are restored after the cortex pass, so the clip does
                // not affect the rim and spots.
                val previousSize = drawContext.size
                drawContext.canvas.save()
                drawContext.transform.clipPath(path, ClipOp.Intersect)

                val rotationYRad = Math.toRadians(rotationYDeg.toDouble())
                val sinY = sin(rotationYRad).toFloat()
                val cosY = cos(rotationYRad).toFloat()

                val cortexSnapshot = snapshot
                val nodes = cortexSnapshot?.nodes ?: emptyList()
                val edges = cortexSnapshot?.edges ?: emptyList()

                // Reading levelState.value here means a level change takes effect on the next
                // draw.
                val maxVisibleNodes = gamStore.getMaxVisibleNodes(levelState.value)
                // Nodes past this count are neither projected nor drawn, and edges or pulses that
                // touch them are skipped below.
                val nodeCount = minOf(nodes.size, MAX_NODES, maxVisibleNodes)

                // Starts above zero so an empty snapshot or all nodes at the origin cannot divide
                // by zero; 1 / 0.001 is then clamped to 2.5.
                var maxDist = 0.001f
                for (i in 0 until nodeCount) {
                    val n = nodes[i]
                    val dist = sqrt(n.x * n.x + n.y * n.y + n.z * n.z)
                    if (dist > maxDist) maxDist = dist
                }

                val displayR = orbR * 0.52f
                // Fits the farthest node to displayR where possible: maxDist 2 gives 0.5, while
                // maxDist 0.25 would give 4 and is clamped to 2.5.
                val scaleToDisplay = (1.0f / maxDist).coerceIn(0.5f, 2.5f)

                for (i in 0 until nodeCount) {
                    val n = nodes[i]
                    // Multiplying by clampedAlpha pulls the cloud toward the centre as it fades;
                    // at alpha 0.5 every node sits at half distance.
                    val sx = n.x * scaleToDisplay * displayR * clampedAlpha
                    val sy = n.y * scaleToDisplay * displayR * clampedAlpha
                    val sz = n.z * scaleToDisplay * displayR * clampedAlpha

                    // Rotation about Y by the current angle, then about X by the fixed tilt.
                    val x1 = sx * cosY + sz * sinY
                    val z1 = -sx * sinY + sz * cosY
                    val y2 = sy * cosX - z1 * sinX
                    val z2 = sy * sinX + z1 * cosX

                    // At z2 = 0 the factor is 100 / 135, about 0.74; positive z2 pushes nodes away
                    // and shrinks them.
                    val perspective = 100f / (focalLength + z2)
                    projX[i] = center.x + x1 * perspective
                    projY[i] = center.y + y2 * perspective
                    // Stored as nearness (larger is nearer), as the depth sort and the brightness
                    // read it; the perspective above makes larger z2 farther.
                    nodeDepths[i] = -z2
                    nodeScales[i] = perspective
                    // The identity order is rewritten every draw, so the sort below always starts
                    // from fresh indices.
                    visibleSortedIndices[i] = i
                }

                // 5. Draw Connections (Edges)
                for (edge in edges) {
                    val s = edge.source
                    val t = edge.target
                    // Skips edges whose endpoints are negative or beyond nodeCount, including
                    // nodes hidden by the level cap.
                    if (s < 0 || s >= nodeCount || t < 0 || t >= nodeCount) continue

                    val sPoint = Offset(projX[s], projY[s])
                    val tPoint = Offset(projX[t], projY[t])
                    val depthCenter = (nodeDepths[s] + nodeDepths[t]) / 2f
                    // Maps nearness from the range -orbR to orbR onto 0 to 1; a midpoint at depth
                    // 0 gives 0.5.
                    val avgScale = (depthCenter + orbR) / (orbR * 2f)

                    // With avgScale 0.5 this is 0.05 + 0.275 = 0.325; the clamp holds values in
                    // range when depth exceeds orbR.
                    val intensity = (0.05f + 0.55f * avgScale).coerceIn(0.08f, 0.65f)
                    val weightMultiplier = edge.weight.coerceIn(0.3f, 1.0f)
                    val finalAlpha = intensity * clampedAlpha * (0.45f + 0.55f * weightMultiplier) * (if (animate) 1.15f else 1f)
                    val finalStroke = (0.5f + 0.7f * weightMultiplier) * max(0.5f, avgScale) * clampedAlpha

                    // Each edge takes the colour of its source node.
                    val catIdx = nodes[s].category
                    val lineColor = palette.getOrElse(catIdx) { palette[1] }

                    // Additive blending makes overlapping edges and glows brighten instead of
                    // covering each other.
                    drawLine(
                        color = lineColor.copy(alpha = finalAlpha.coerceIn(0f, 1f)),
                        start = sPoint,
                        end = tPoint,
                        strokeWidth = max(0.1f, finalStroke),
                        blendMode = BlendMode.Plus
                    )
                }

                // 6. Draw Traveling Continuous Data Pulses
                if (edges.isNotEmpty() && nodeCount > 0) {
                    // A fraction in 0 to 1 taken from the rotation angle, so pulses only travel
                    // while the globe turns and stand still in the fixed view.
                    val continuousNormT = (rotationYDeg / 360f) * 5.7894736842f % 1f
                    val pulseCount = 4
                    // Spreads four pulses across the edge list; with 10 edges the indices are 0,
                    // 2, 5 and 7, and with one edge all four land on edge 0.
                    val pulseIndices = IntArray(pulseCount) { k ->
                        ((k.toFloat() / pulseCount) * edges.size).toInt()
                    }

                    for (k in 0 until pulseCount) {
                        val baseEdgeIndex = pulseIndices[k]
                        if (baseEdgeIndex < 0 || baseEdgeIndex >= edges.size) continue
                        val edge = edges[baseEdgeIndex]
                        val s = edge.source
                        val t = edge.target
                        if (s < 0 || s >= nodeCount || t < 0 || t >= nodeCount) continue

                        // Shifts each pulse's position by where its edge sits in the list, so
                        // pulses are not all at the same point along their lines.
                        val offset = baseEdgeIndex.toFloat() / edges.size
                        val lineT = (continuousNormT + offset) % 1f

                        val x1 = projX[s]
                        val y1 = projY[s]
                        val x2 = projX[t]
                        val y2 = projY[t]

                        // Interpolates in screen space between the projected endpoints, and
                        // interpolates depth the same way for brightness.
                        val curX = x1 + (x2 - x1) * lineT
                        val curY = y1 + (y2 - y1) * lineT
                        val pointDepth = nodeDepths[s] + (nodeDepths[t] - nodeDepths[s]) * lineT
                        val zFactor = (pointDepth + orbR) / (orbR * 2f)

                        val pulseAlpha = (0.2f + 0.8f * zFactor) * clampedAlpha
                        val catIdx = nodes[s].category
                        val pulseColor = palette.getOrElse(catIdx) { palette[1] }
                        val pPos = Offset(curX, curY)

                        // Coloured halo first, then a smaller white core on top.
                        drawCircle(
                            color = pulseColor.copy(alpha = pulseAlpha.coerceIn(0f, 1f) * 0.45f),
                            radius = max(0.5f, 3.5f * clampedAlpha),
                            center = pPos,
                            blendMode = BlendMode.Plus
                        )
                        drawCircle(
                            color = Color.White.copy(alpha = pulseAlpha.coerceIn(0f, 1f) * 0.95f),
                            radius = max(0.2f, 1.2f * clampedAlpha),
                            center = pPos,
                            blendMode = BlendMode.Plus
                        )
                    }
                }

                // 7. Depth Sorting
                for (i in 1 until nodeCount) {
                    // Insertion sort ascending by nearness, so farther nodes are drawn first and
                    // nearer ones paint over them; ties keep their original order.
                    val idx = visibleSortedIndices[i]
                    var j = i - 1
                    while (j >= 0 && nodeDepths[visibleSortedIndices[j]] > nodeDepths[idx]) {
                        visibleSortedIndices[j + 1] = visibleSortedIndices[j]
                        j--
                    }
                    visibleSortedIndices[j + 1] = idx
                }

                // 8. Draw Particles (Sparkles and Orbs)
                val twinklePhaseTime = (rotationYDeg / 360f) * 9.1666667f % 1f

                for (i in 0 until nodeCount) {
                    val idx = visibleSortedIndices[i]
                    val n = nodes[idx]
                    val z = nodeDepths[idx]
                    val perspec = nodeScales[idx]

                    // Same 0-to-1 depth mapping as edges; a node at depth 0 gets active = 0.15 +
                    // 0.425 = 0.575 at full alpha.
                    val depthFactor = (z + orbR) / (orbR * 2f)
                    val active = (0.15f + 0.85f * depthFactor) * clampedAlpha
                    // Adding idx in radians gives each node its own phase, so neighbours do not
                    // twinkle in step.
                    val twinkleInner = sin(twinklePhaseTime * Math.PI * 2.0 + idx).toFloat() * 0.5f + 0.5f
                    // Scales size between 0.88 and 1.12 as twinkleInner runs from 0 to 1.
                    val pulseMultiplier = 0.88f + 0.24f * twinkleInner

                    // For weight 1, perspective 0.74, multiplier 1 and full alpha: (6.5 + 2.5) *
                    // 0.74 = 6.66; never below 1.5 px.
                    val finalSize = max(1.5f, (6.5f + n.weight * 2.5f) * perspec * pulseMultiplier * clampedAlpha)
                    val pt = Offset(projX[idx], projY[idx])
                    val catIdx = n.category
                    val pColor = palette.getOrElse(catIdx) { palette[1] }

                    // Sparkle highlight / glow core
                    drawCircle(
                        color = pColor.copy(alpha = active.coerceIn(0f, 1f) * 0.38f),
                        radius = 2.2f * finalSize,
                        center = pt,
                        blendMode = BlendMode.Plus
                    )

                    // Categories 0 and 4 ignore shape; every other category is drawn by its shape
                    // code.
                    if (n.category == 0) {
                        // Category 0: bright glow with a white center
                        drawCircle(
                            color = pColor.copy(alpha = active.coerceIn(0f, 1f) * 0.75f),
                            radius = finalSize * 1.1f,
                            center = pt,
                            blendMode = BlendMode.Plus
                        )
                        drawCircle(
                            color = Color.White.copy(alpha = active.coerceIn(0f, 1f) * 0.95f),
                            radius = finalSize * 0.5f,
                            center = pt
                        )
                    } else if (n.category == 4) {
                        // Category 4: small solid dot
                        drawCircle(
                            color = pColor.copy(alpha = active.coerceIn(0f, 1f) * 0.8f),
                            radius = finalSize * 0.7f,
                            center = pt
                        )
                    } else {
                        // Shape-styled body
                        val baseNodeColor = pColor.copy(alpha = active.coerceIn(0f, 1f) * 0.95f)
                        // Shape 1 is a hexagon, 2 a diamond, any other value a circle.
                        when (n.shape) {
                            1 -> {
                                // Hexagon
                                drawHexagon(pt, finalSize * 1.1f, baseNodeColor)
                            }
                            2 -> {
                                // Diamond
                                drawDiamond(pt, finalSize * 1.2f, baseNodeColor)
                            }
                            else -> {
                                // Circle body (any other shape)
                                drawCircle(color = baseNodeColor, radius = finalSize, center = pt)
                            }
                        }

                        // Specular highlight dot on all shapes
                        val hlAlpha = active.coerceIn(0f, 1f) * 0.7f
                        // The highlight is shifted up and left by its own radius, toward the glass
                        // glow's side.
                        val hlSize = finalSize * 0.26f
                        drawCircle(
                            color = Color.White.copy(alpha = hlAlpha),
                            radius = hlSize,
                            center = Offset(pt.x - hlSize, pt.y - hlSize)
                        )
                    }
                }

                // Pairs with the save before the clip; the size is restored as well because the
                // clip pass may change it.
                drawContext.canvas.restore()
                drawContext.size = previousSize
            }

            // 9. Outline Rim
            drawCircle(
                color = Color(0x3038BDF8),
                radius = orbR,
                center = center,
                style = Stroke(width = 1.2.dp.toPx())
            )

            // 10. Specular Enamel Spots
            drawCircle(
                brush = Brush.radialGradient(
                    0.0f to Color(0x45FFFFFF),
                    0.45f to Color(0x1038BDF8),
                    1.0f to Color.Transparent,
                    center = Offset(center.x - orbR * 0.22f, center.y - orbR * 0.30f),
                    radius = orbR * 0.50f
                ),
                radius = orbR * 0.42f,
                center = Offset(center.x - orbR * 0.22f, center.y - orbR * 0.30f),
                blendMode = BlendMode.Plus
            )
            // A fainter spot on the lower right, opposite the main highlight.
            drawCircle(
                brush = Brush.radialGradient(
                    0.0f to Color(0x2038BDF8),
                    1.0f to Color.Transparent,
                    center = Offset(center.x + orbR * 0.30f, center.y + orbR * 0.32f),
                    radius = orbR * 0.45f
                ),
                radius = orbR * 0.38f,
                center = Offset(center.x + orbR * 0.30f, center.y + orbR * 0.32f),
                blendMode = BlendMode.Plus
            )
        }
    }
}

/**
 * Builds a fresh hexagon path; vertices at -30 + 60i degrees put points at the top and bottom and
 * flat sides on the left and right.
 */
private fun DrawScope.drawHexagon(center: Offset, radius: Float, color: Color) {
    val hexPath = Path()
    for (i in 0 until 6) {
        val angle = Math.toRadians(i.toDouble() * 60.0 - 30.0)
        val x = center.x + cos(angle).toFloat() * radius
        val y = center.y + sin(angle).toFloat() * radius
        if (i == 0) hexPath.moveTo(x, y) else hexPath.lineTo(x, y)
    }
    hexPath.close()
    drawPath(path = hexPath, color = color)
}

/**
 * Diamond with its height set by radius and its width reduced to 0.85 of that, so it reads taller
 * than wide.
 */
private fun DrawScope.drawDiamond(center: Offset, radius: Float, color: Color) {
    val diamondPath = Path()
    diamondPath.moveTo(center.x, center.y - radius)
    diamondPath.lineTo(center.x + radius * 0.85f, center.y)
    diamondPath.lineTo(center.x, center.y + radius)
    diamondPath.lineTo(center.x - radius * 0.85f, center.y)
    diamondPath.close()
    drawPath(path = diamondPath, color = color)
}
