/*
 * Implements the media-toolkit contract by calling the matching ForNitro method on
 * MediaToolkitModule and reshaping the string-keyed map its promise yields. Each override calls
 * the module method right away and wraps the returned promise in Promise.async, which awaits the
 * map and builds a typed result. Most operations share mapMediaResultPromise and toMediaResult;
 * getThumbnail, concatVideos, splitImage and getMediaMetadata convert by their own rules. Missing
 * or wrongly typed entries become "", 0.0 or null rather than failing, except where a hard cast is
 * used.
 */
package com.jalderix.nitro.com.mediatoolkit

import com.jalderix.nitro.core.Promise

class HybridMediaToolkit : HybridMediaToolkitSpec() {

  override fun getMediaMetadata(uri: String): Promise<MediaMetadata> {
    return mapMediaMetadataPromise(MediaToolkitModule.getMediaMetadataForNitro(uri))
  }

  override fun compressVideo(uri: String, options: CompressVideoOptions): Promise<MediaResult> {
    return mapMediaResultPromise(MediaToolkitModule.compressVideoForNitro(uri, options))
  }


  /**
   * Reuses toMediaResult for the defaults, then copies only uri, size, width, height and duration,
   * so any mime or encoder in the map is dropped.
   */
  override fun getThumbnail(uri: String, options: ThumbnailOptions): Promise<ThumbnailResult> {
    val promise = MediaToolkitModule.getThumbnailForNitro(uri, options)
    return Promise.async {
      val raw = promise.await().toMediaResult()
      ThumbnailResult(uri = raw.uri, size = raw.size, width = raw.width, height = raw.height, duration = raw.duration)
    }
  }


  override fun processVideo(uri: String, options: ProcessVideoOptions): Promise<MediaResult> {
    return mapMediaResultPromise(MediaToolkitModule.processVideoForNitro(uri, options))
  }

  override fun processImage(uri: String, options: ProcessImageOptions): Promise<MediaResult> {
    return mapMediaResultPromise(MediaToolkitModule.processImageForNitro(uri, options))
  }

  override fun compressImage(
    uri: String,
    options: CompressImageOptions
  ): Promise<MediaResult> {
    return mapMediaResultPromise(MediaToolkitModule.compressImageForNitro(uri, options))
  }

  override fun rotateVideo(uri: String, options: RotateOptions): Promise<MediaResult> {
    return mapMediaResultPromise(MediaToolkitModule.rotateVideoForNitro(uri, options))
  }

  override fun rotateImage(uri: String, options: RotateOptions): Promise<MediaResult> {
    return mapMediaResultPromise(MediaToolkitModule.rotateImageForNitro(uri, options))
  }

  override fun flipVideo(uri: String, options: FlipOptions): Promise<MediaResult> {
    return mapMediaResultPromise(MediaToolkitModule.flipVideoForNitro(uri, options))
  }

  override fun flipImage(uri: String, options: FlipOptions): Promise<MediaResult> {
    return mapMediaResultPromise(MediaToolkitModule.flipImageForNitro(uri, options))
  }

  override fun cropVideo(uri: String, options: VideoCropOptions): Promise<MediaResult> {
    return mapMediaResultPromise(MediaToolkitModule.cropVideoForNitro(uri, options))
  }

  override fun cropImage(uri: String, options: CropOptions): Promise<MediaResult> {
    return mapMediaResultPromise(MediaToolkitModule.cropImageForNitro(uri, options))
  }

  override fun trimVideo(uri: String, options: TrimOptions): Promise<MediaResult> {
    return mapMediaResultPromise(MediaToolkitModule.trimVideoForNitro(uri, options))
  }

  override fun trimAndCropVideo(uri: String, options: TrimAndCropOptions): Promise<MediaResult> {
    return mapMediaResultPromise(MediaToolkitModule.trimAndCropVideoForNitro(uri, options))
  }

  override fun concatVideos(
    clipPaths: Array<String>,
    outputPath: String
  ): Promise<ConcatResult> {
    // The module takes an ArrayList, so the array is copied into one with the order of clipPaths
    // kept.
    val promise = MediaToolkitModule.concatVideosForNitro(ArrayList(clipPaths.toList()), outputPath)
    return Promise.async {
      val raw = promise.await()
      // Only durationSec is read; if it is absent or not a Number the result reports 0.0, and an
      // integer such as 12 becomes 12.0.
      ConcatResult(durationSec = (raw["durationSec"] as? Number)?.toDouble() ?: 0.0)
    }
  }

  override fun extractAudio(
    uri: String,
    options: ExtractAudioOptions
  ): Promise<MediaResult> {
    return mapMediaResultPromise(MediaToolkitModule.extractAudioForNitro(uri, options))
  }

  override fun changeVideoSpeed(
    uri: String,
    options: SpeedOptions
  ): Promise<MediaResult> {
    return mapMediaResultPromise(MediaToolkitModule.changeVideoSpeedForNitro(uri, options))
  }

  override fun splitImage(
    uri: String,
    options: SplitImageOptions
  ): Promise<Array<MediaResult>> {
    val promise = MediaToolkitModule.splitImageForNitro(uri, options)
    return Promise.async {
      // The raw value must be a List of maps; both are hard casts that throw inside the async
      // block on any other shape, and the map cast is unchecked, so key types are not verified.
      val list = promise.await() as List<*>
      Array(list.size) { i ->
        val map = list[i] as Map<String, Any?>
        // Each entry gets the same defaults as toMediaResult; an empty list yields an empty array.
        MediaResult(
          uri = map["uri"] as? String ?: "",
          size = (map["size"] as? Number)?.toDouble() ?: 0.0,
          width = (map["width"] as? Number)?.toDouble() ?: 0.0,
          height = (map["height"] as? Number)?.toDouble() ?: 0.0,
          duration = (map["duration"] as? Number)?.toDouble() ?: 0.0,
          mime = map["mime"] as? String ?: "",
          encoder = map["encoder"] as? String
        )
      }
    }
  }

  override fun generateVideoPreview(
    uri: String,
    options: GeneratePreviewOptions
  ): Promise<MediaResult> {
    return mapMediaResultPromise(MediaToolkitModule.generateVideoPreviewForNitro(uri, options))
  }
}

/**
 * Adapter for every operation returning a single MediaResult: awaits the module promise and
 * converts the map with toMediaResult.
 */
private fun mapMediaResultPromise(promise: Promise<Map<String, Any?>>): Promise<MediaResult> =
  Promise.async { promise.await().toMediaResult() }

private fun mapMediaMetadataPromise(promise: Promise<Map<String, Any?>>): Promise<MediaMetadata> =
  Promise.async {
    val raw = promise.await()
    // A missing or non-map location gives a null location, but a present map must hold numeric
    // latitude and longitude, since those are hard casts.
    val location = raw["location"] as? Map<*, *>
    // Required fields default to "" or 0.0 and camera fields stay null when absent; a string
    // "1920" is not a Number and becomes 0.0, while an Int 1920 becomes 1920.0.
    MediaMetadata(
      type = raw["type"] as? String ?: "",
      width = (raw["width"] as? Number)?.toDouble() ?: 0.0,
      height = (raw["height"] as? Number)?.toDouble() ?: 0.0,
      size = (raw["size"] as? Number)?.toDouble() ?: 0.0,
      duration = (raw["duration"] as? Number)?.toDouble() ?: 0.0,
      mime = raw["mime"] as? String ?: "",
      make = raw["make"] as? String,
      model = raw["model"] as? String,
      datetime = raw["datetime"] as? String,
      location = location?.let { LocationData((it["latitude"] as Number).toDouble(), (it["longitude"] as Number).toDouble()) },
      aperture = (raw["aperture"] as? Number)?.toDouble(),
      exposureTime = (raw["exposureTime"] as? Number)?.toDouble(),
      iso = (raw["iso"] as? Number)?.toDouble(),
      focalLength = (raw["focalLength"] as? Number)?.toDouble(),
    )
  }

// Builds a MediaResult from a raw result map, defaulting missing values to "" / 0.0.
private fun Map<String, Any?>.toMediaResult(): MediaResult {
  // Because of the as? casts a value of the wrong type counts as missing; encoder is the only
  // field left nullable.
  return MediaResult(
    uri = this["uri"] as? String ?: "",
    size = (this["size"] as? Number)?.toDouble() ?: 0.0,
    width = (this["width"] as? Number)?.toDouble() ?: 0.0,
    height = (this["height"] as? Number)?.toDouble() ?: 0.0,
    duration = (this["duration"] as? Number)?.toDouble() ?: 0.0,
    mime = this["mime"] as? String ?: "",
    encoder = this["encoder"] as? String
  )
}
