/*
 * Defines the abstract media-toolkit contract: nineteen operations, each returning a Promise of a
 * typed result, most taking a URI plus an options object. HybridMediaToolkit supplies the
 * operations, while this base class links the Kotlin object to its native counterpart through
 * CxxPart, which createCxxPart builds from this instance.
 */
package com.jalderix.nitro.com.mediatoolkit

import com.facebook.jni.HybridData
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise

abstract class HybridMediaToolkitSpec: HybridObject() {
  protected open class CxxPart(javaPart: HybridMediaToolkitSpec): HybridObject.CxxPart(javaPart) {
    /**
     * Declared external, so JNI binds its body to a native function at run time; it returns the
     * HybridData handle.
     */
    external override fun initHybrid(): HybridData
  }

  companion object {
    protected const val TAG = "HybridMediaToolkitSpec"
  }

  /**
   * Returns a fixed label, the same for every instance, so it does not identify an object.
   */
  override fun toString(): String {
    return "[HybridObject MediaToolkit]"
  }

  // Methods
  abstract fun getMediaMetadata(uri: String): Promise<MediaMetadata>
  abstract fun compressVideo(uri: String, options: CompressVideoOptions): Promise<MediaResult>
  abstract fun getThumbnail(uri: String, options: ThumbnailOptions): Promise<ThumbnailResult>
  abstract fun processVideo(uri: String, options: ProcessVideoOptions): Promise<MediaResult>
  abstract fun processImage(uri: String, options: ProcessImageOptions): Promise<MediaResult>
  abstract fun compressImage(uri: String, options: CompressImageOptions): Promise<MediaResult>
  abstract fun rotateVideo(uri: String, options: RotateOptions): Promise<MediaResult>
  abstract fun rotateImage(uri: String, options: RotateOptions): Promise<MediaResult>
  abstract fun flipVideo(uri: String, options: FlipOptions): Promise<MediaResult>
  abstract fun flipImage(uri: String, options: FlipOptions): Promise<MediaResult>
  abstract fun cropVideo(uri: String, options: VideoCropOptions): Promise<MediaResult>
  abstract fun cropImage(uri: String, options: CropOptions): Promise<MediaResult>
  abstract fun trimVideo(uri: String, options: TrimOptions): Promise<MediaResult>
  abstract fun trimAndCropVideo(uri: String, options: TrimAndCropOptions): Promise<MediaResult>
  abstract fun concatVideos(clipPaths: Array<String>, outputPath: String): Promise<ConcatResult>
  abstract fun extractAudio(uri: String, options: ExtractAudioOptions): Promise<MediaResult>
  abstract fun changeVideoSpeed(uri: String, options: SpeedOptions): Promise<MediaResult>
  abstract fun splitImage(uri: String, options: SplitImageOptions): Promise<Array<MediaResult>>
  abstract fun generateVideoPreview(uri: String, options: GeneratePreviewOptions): Promise<MediaResult>

  /**
   * Overrides the HybridObject hook to build the CxxPart for this instance.
   */
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }
}
