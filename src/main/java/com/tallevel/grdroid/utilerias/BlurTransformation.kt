/*
 * Blurs each bitmap that Coil loads. On API 31 and above, the input is drawn into a RenderNode
 * that carries a blur RenderEffect, rendered through a HardwareRenderer into an ImageReader
 * surface, and the resulting hardware buffer is wrapped as the output Bitmap. On older versions,
 * the input is shrunk to a tenth of its size and blurred with RenderScript's intrinsic blur, and
 * that small bitmap is returned. If that older path throws, the original input is returned
 * instead.
 */
package com.tallevel.grdroid.utilerias

import android.content.Context
import android.graphics.Bitmap
import android.graphics.HardwareRenderer
import android.graphics.PixelFormat
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.hardware.HardwareBuffer
import android.media.ImageReader
import android.os.Build
import androidx.renderscript.Allocation
import androidx.renderscript.Element
import androidx.renderscript.RenderScript
import androidx.renderscript.ScriptIntrinsicBlur
import coil.size.Size
import coil.transform.Transformation
import com.tallevel.grdroid.log.Log

class BlurTransformation(private val ctx: Context) : Transformation {
    /**
     * Every instance reports the same fixed key, so Coil treats blurred results from any
     * BlurTransformation as interchangeable.
     */
    override var cacheKey: String = TAG

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        if (Build.VERSION.SDK_INT >= 31) {
            // The reader holds one RGBA_8888 image at the input's size, usable both as a GPU
            // render target and as a sampled texture, so the frame can be wrapped as a Bitmap.
            val reader = ImageReader.newInstance(
                input.width,
                input.height,
                PixelFormat.RGBA_8888,
                1,
                HardwareBuffer.USAGE_GPU_COLOR_OUTPUT or HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE
            )
            val node = RenderNode("BlurEffect")
            val renderer = HardwareRenderer()
            renderer.setSurface(reader.surface)
            renderer.setContentRoot(node)
            node.setPosition(0, 0, reader.width, reader.height)
            val blurRadius = 20f
            // MIRROR tiling samples reflected pixels beyond the edges, so the blur near the
            // borders draws on image content.
            val effect = RenderEffect.createBlurEffect(
                blurRadius, blurRadius, Shader.TileMode.MIRROR
            )
            node.setRenderEffect(effect)

            val canvas = node.beginRecording()
            canvas.drawBitmap(input, 0f, 0f, null)
            node.endRecording()

            // Waiting for present makes the frame available before acquireNextImage is called
            // below.
            renderer.createRenderRequest()
                .setWaitForPresent(true)
                .syncAndDraw()

            // retrieve the result
            val image = reader.acquireNextImage()

            return if (image == null)
                throw RuntimeException("No Image")
            else {
                val buffer = image.hardwareBuffer
                if (buffer == null)
                    throw RuntimeException("No HardwareBuffer")
                else {
                    // The returned bitmap is hardware-backed, so the CPU cannot read or change its
                    // pixels.
                    val bmp = Bitmap.wrapHardwareBuffer(buffer, null)
                    if (bmp == null)
                        throw RuntimeException("Create Bitmap Failed")
                    else {
                        // The buffer, image, reader, display list and renderer are released only
                        // after the bitmap has been wrapped.
                        buffer.close()
                        image.close()
                        reader.close()
                        node.discardDisplayList()
                        renderer.destroy()
                        bmp
                    }
                }
            }
        } else {
            try {
                // For example, a 1080×720 input becomes 108×72.
                val width = Math.round(input.width * BITMAP_SCALE)
                val height = Math.round(input.height * BITMAP_SCALE)
                val inputBitmap = Bitmap.createScaledBitmap(input, width, height, false)

                //BLURRING
                val renderScript = RenderScript.create(ctx)
                val scriptIntrinsicBlur = ScriptIntrinsicBlur.create(
                    renderScript,
                    Element.U8_4(renderScript)
                )
                // One allocation serves as both the blur input and its output, and its result is
                // copied back into inputBitmap.
                val allocation = Allocation.createFromBitmap(renderScript, inputBitmap)
                // The radius applies to the shrunken bitmap, so a radius of 2 covers roughly 20
                // pixels of the original.
                scriptIntrinsicBlur.setRadius(BLUR_RADIUS)
                scriptIntrinsicBlur.setInput(allocation)
                scriptIntrinsicBlur.forEach(allocation)
                // The original is recycled here, so from this point only inputBitmap holds the
                // image.
                input.recycle()
                allocation.copyTo(inputBitmap)
                renderScript.destroy()
                return inputBitmap
            } catch (e: Exception) {
                Log.e(TAG, e.message)
            }
            return input
        }
    }

    companion object {
        private const val TAG_TEXT = "BlurTransformation"
        private const val BITMAP_SCALE = 0.1f
        private const val BLUR_RADIUS = 2f
        val TAG: String
            get() = TAG_TEXT
    }
}
