package de.melsatro.sentinel.ui.theme

import androidx.compose.ui.unit.sp

/**
 * Font sizes of the Sentinel type scale:
 * 1. Title Large (20sp)
 * 2. Title Medium (16sp)
 * 3. Body Major (14sp)
 * 4. Body Medium (12sp)
 * 5. Label Caption (11sp)
 * 6. Micro Label (10sp)
 */
object SentinelTypeScale {
    /**
     * Type.kt reads these values, so changing one here resizes the matching Typography style.
     */
    val TitleLarge = 20.sp
    val TitleMedium = 16.sp
    val BodyMajor = 14.sp
    val BodyMedium = 12.sp
    val LabelCaption = 11.sp
    val MicroLabel = 10.sp

    // The same sizes under the lower-case names the screens use (own JVM names, as the getters
    // would clash with the capitalised ones).
    @get:JvmName("bodyMajorAlias") val bodyMajor = BodyMajor
    @get:JvmName("bodyMediumAlias") val bodyMedium = BodyMedium
    @get:JvmName("labelCaptionAlias") val labelCaption = LabelCaption
    @get:JvmName("microLabelAlias") val microLabel = MicroLabel
}
