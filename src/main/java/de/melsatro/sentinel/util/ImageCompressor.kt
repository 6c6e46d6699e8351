/*
 * Turns an image behind a content URI into a small WebP encoded as Base64, or null on any failure.
 * The input is buffered once under a size cap, then read for bounds, EXIF orientation and the
 * pixels. The pixels are decoded with a power-of-two subsample, then rotated or flipped and scaled
 * in one matrix pass so the longest edge is at most MAX_DIMENSION. Each failure is logged through
 * DiagnosticLogManager before null is returned.
 */
package de.melsatro.sentinel.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import de.melsatro.sentinel.logging.DiagnosticLogManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

object ImageCompressor {

    private const val TAG = "ImageCompressor"

    // Hard limit on input image size (25 MiB)
    private const val MAX_INPUT_BYTES = 25 * 1024 * 1024

    // Longest edge of the output image and WebP quality
    private const val MAX_DIMENSION = 900
    private const val COMPRESSION_QUALITY = 80

    /**
     * Returned only on success; width, height and sizeBytes describe the encoded output, and
     * previewBitmap is the same bitmap that was compressed, handed to the caller without being
     * recycled.
     */
    data class CompressedImageResult(
        val base64Data: String,
        val mimeType: String,
        val width: Int,
        val height: Int,
        val sizeBytes: Int,
        val previewBitmap: Bitmap?
    )

    fun compressAndSanitize(context: Context, imageUri: Uri): CompressedImageResult? {
        try {
            val inputStream = context.contentResolver.openInputStream(imageUri)
            if (inputStream == null) {
                DiagnosticLogManager.logWarn(context, TAG, "Could not open InputStream for URI: $imageUri")
                return null
            }

            // The whole file is buffered because it is decoded twice and read again for EXIF.
            // Reading stops once the size cap is passed, so a larger file is never held whole.
            val originalBytes = inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(64 * 1024)
                var read = 0
                // The cap is checked before each read, so the buffer can end up to one 64 KiB
                // chunk past MAX_INPUT_BYTES, which the size check below then rejects; a file of
                // exactly MAX_INPUT_BYTES is read to the end and accepted.
                while (out.size() <= MAX_INPUT_BYTES && input.read(buffer).also { read = it } != -1) out.write(buffer, 0, read)
                out.toByteArray()
            }
            if (originalBytes.isEmpty()) {
                DiagnosticLogManager.logWarn(context, TAG, "Image file is empty (0 bytes): $imageUri")
                return null
            }

            if (originalBytes.size > MAX_INPUT_BYTES) {
                DiagnosticLogManager.logWarn(context, TAG, "Image file too large: ${originalBytes.size} bytes (max $MAX_INPUT_BYTES)")
                return null
            }

            // Get image metadata/dimensions
            val options = BitmapFactory.Options().apply {
                // Only outWidth and outHeight are filled, without allocating pixels; for data
                // BitmapFactory cannot parse they stay at -1, which the check below rejects.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(originalBytes, 0, originalBytes.size, options)
            val originalWidth = options.outWidth
            val originalHeight = options.outHeight
            if (originalWidth <= 0 || originalHeight <= 0) {
                DiagnosticLogManager.logWarn(context, TAG, "Failed to decode image dimensions for: $imageUri")
                return null
            }

            // Read Exif rotation
            val orientation: Int = try {
                // EXIF is read from a fresh stream over the same buffer; missing EXIF or a parse
                // exception falls back to ORIENTATION_NORMAL instead of failing the call.
                ByteArrayInputStream(originalBytes).use { exifStream ->
                    val exif = ExifInterface(exifStream)
                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                }
            } catch (e: Exception) {
                DiagnosticLogManager.logInfo(context, TAG, "Exif reading skipped: ${e.message}")
                ExifInterface.ORIENTATION_NORMAL
            }

            // Subsampling: Decode with inSampleSize to save memory
            var sampleSize = 1
            val maxDim = maxOf(originalWidth, originalHeight)
            // Doubles sampleSize while one more halving would still keep the longest edge at or
            // above MAX_DIMENSION. Example: for 4000x3000, 2000 and 1000 pass and 500 stops, so
            // sampleSize is 4 and the decode is about 1000x750.
            while (maxDim / (sampleSize * 2) >= MAX_DIMENSION) {
                sampleSize *= 2
            }

            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }

            var bitmap = BitmapFactory.decodeByteArray(originalBytes, 0, originalBytes.size, decodeOptions)
            if (bitmap == null) {
                DiagnosticLogManager.logError(context, TAG, "BitmapFactory.decodeByteArray returned null for URI: $imageUri")
                return null
            }

            // Configure the Matrix for rotation and scaling
            val matrix = Matrix()

            // Apply rotation/flip based on Exif
            when (orientation) {
                // Any other orientation value leaves the matrix unchanged; for 90 and 270 the
                // bitmap made below has width and height swapped.
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            }

            // Calculate target scale to fit within MAX_DIMENSION on the post-subsampled bitmap
            val currentWidth = bitmap.width
            val currentHeight = bitmap.height
            val currentMaxDim = maxOf(currentWidth, currentHeight)
            if (currentMaxDim > MAX_DIMENSION) {
                // The scale is computed on the subsampled size so the final longest edge becomes
                // exactly MAX_DIMENSION: in the example above 900/1000 gives 0.9 and a 900x675
                // result. Because the scale is uniform, its order after the rotation does not
                // matter.
                val scale = MAX_DIMENSION.toFloat() / currentMaxDim.toFloat()
                matrix.postScale(scale, scale)
            }

            // Apply the transformation matrix
            if (!matrix.isIdentity) {
                val transformedBitmap = Bitmap.createBitmap(bitmap, 0, 0, currentWidth, currentHeight, matrix, true)
                // createBitmap can return the source itself, so the source is recycled only when a
                // new bitmap was made, which keeps the returned one usable.
                if (transformedBitmap != bitmap) {
                    bitmap.recycle()
                }
                bitmap = transformedBitmap
            }

            // Encode compressed WebP bytes
            val compressedStream = ByteArrayOutputStream()
            // WEBP_LOSSY exists only from API 30; older versions use the deprecated WEBP constant
            // with the same quality.
            val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Bitmap.CompressFormat.WEBP_LOSSY
            } else {
                @Suppress("DEPRECATION")
                Bitmap.CompressFormat.WEBP
            }
            bitmap.compress(format, COMPRESSION_QUALITY, compressedStream)

            val compressedBytes = compressedStream.toByteArray()
            val base64Data = Base64.encodeToString(compressedBytes, Base64.NO_WRAP)

            // Sizes are logged in whole KB by integer division, so 51,200 bytes shows as 50 KB.
            DiagnosticLogManager.logInfo(
                context,
                TAG,
                "Screenshot compressed: ${originalWidth}x${originalHeight} -> ${bitmap.width}x${bitmap.height}, ${compressedBytes.size / 1024} KB"
            )

            return CompressedImageResult(
                base64Data = base64Data,
                mimeType = "image/webp",
                width = bitmap.width,
                height = bitmap.height,
                sizeBytes = compressedBytes.size,
                previewBitmap = bitmap
            )
        } catch (e: Exception) {
            // Any exception from opening, decoding or encoding ends here as a logged null, so
            // callers only need a null check.
            DiagnosticLogManager.logError(context, TAG, "compressAndSanitize failed: ${e.message}")
            return null
        }
    }
}
