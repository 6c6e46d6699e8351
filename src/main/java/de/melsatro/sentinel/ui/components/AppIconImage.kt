/*
 * Shows an installed app's icon in Compose, falling back to a tinted vector icon when none loads,
 * and opens the system App Info screen for a package. Loaded icons go into a process-wide LRU
 * cache keyed by package name and guarded by one lock. The composable reads the cache when it
 * first remembers its state. Only on a miss does a LaunchedEffect fetch the icon on the IO
 * dispatcher, convert it to a bitmap, store it and update the state, so the image replaces the
 * fallback.
 */
package de.melsatro.sentinel.ui.components

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Capacity counts entries, because sizeOf is not overridden, so adding a 121st distinct package
 * evicts the least recently used one.
 */
private val appIconBitmapCache = LruCache<String, ImageBitmap>(120)
/**
 * Every cache read and write in this file takes this lock.
 */
private val iconCacheLock = Any()

@Composable
fun AppIconImage(
    packageName: String,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Outlined.Smartphone,
    tint: Color = MaterialTheme.colorScheme.primary
) {
    val context = LocalContext.current
    // Keyed on packageName, so a new package starts again from its cached bitmap or from null.
    val imageState = remember(packageName) {
        mutableStateOf<ImageBitmap?>(
            synchronized(iconCacheLock) { appIconBitmapCache[packageName] }
        )
    }

    LaunchedEffect(packageName) {
        // A blank name never loads and keeps the fallback icon.
        if (imageState.value == null && packageName.isNotBlank()) {
            withContext(Dispatchers.IO) {
                try {
                    // Checks the cache again, because another instance may have stored this
                    // package after the state was created.
                    val cached = synchronized(iconCacheLock) { appIconBitmapCache[packageName] }
                    if (cached != null) {
                        imageState.value = cached
                        return@withContext
                    }
                    val pm = context.packageManager
                    // A lookup failure gives null here instead of aborting, so the name-based
                    // getApplicationIcon below still gets a try.
                    val appInfo: ApplicationInfo? = try {
                        pm.getApplicationInfo(packageName, 0)
                    } catch (_: Exception) {
                        null
                    }
                    val drawable: Drawable? = if (appInfo != null) {
                        pm.getApplicationIcon(appInfo)
                    } else {
                        try {
                            pm.getApplicationIcon(packageName)
                        } catch (_: Exception) {
                            null
                        }
                    }
                    if (drawable != null) {
                        val bitmap: Bitmap = when {
                            // A usable bitmap is reused as is; any other drawable is drawn at its
                            // intrinsic size, or 96 px on a side whose intrinsic size is not
                            // positive (-1 gives 96).
                            drawable is BitmapDrawable && drawable.bitmap != null && !drawable.bitmap.isRecycled -> drawable.bitmap
                            else -> drawable.toBitmap(
                                width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 96,
                                height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 96,
                                config = Bitmap.Config.ARGB_8888
                            )
                        }
                        val image = bitmap.asImageBitmap()
                        synchronized(iconCacheLock) { appIconBitmapCache.put(packageName, image) }
                        imageState.value = image
                    }
                } catch (e: Exception) {
                    // Failures are only logged; the state stays null, so the vector icon remains.
                    Log.w("AppIconImage", "Failed to load icon for $packageName: ${e.message}")
                }
            }
        }
    }

    val image = imageState.value
    if (image != null) {
        // The null contentDescription marks the icon as decorative.
        Image(
            bitmap = image,
            contentDescription = null,
            modifier = modifier
        )
    } else {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = modifier,
            tint = tint
        )
    }
}

/**
 * Opens Android's App Info screen for the given app.
 */
fun openAppInfoSettings(context: Context, packageName: String) {
    // A blank name starts nothing.
    if (packageName.isBlank()) return
    try {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
            // Needed when context is not an Activity, since starting an activity outside one
            // requires a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also { context.startActivity(it) }
    } catch (e: Exception) {
        // A missing settings activity or other launch error is logged, not thrown.
        Log.w("AppIconImage", "Failed to open App Info settings for $packageName: ${e.message}")
    }
}
