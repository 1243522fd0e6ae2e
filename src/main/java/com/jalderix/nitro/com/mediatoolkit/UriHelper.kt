package com.jalderix.nitro.com.mediatoolkit

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.FileInputStream
import java.io.InputStream
import java.net.URL

object UriHelper {

  /**
   * Open an InputStream from a URI string.
   *
   * Supported:
   * - http://
   * - https://
   * - file://
   * - asset://
   * - content:// (Android)
   * - android.resource://
   */
  fun openInputStream(context: Context, uriString: String): InputStream? {
    // Blank input yields null instead of an exception from the parsers below.
    if (uriString.isBlank()) return null

    // Strip file:// and treat as filesystem path, its escapes (%20 for a space) decoded
    val path = if (uriString.startsWith("file://"))
      Uri.decode(uriString.removePrefix("file://"))
    else
      uriString

    try {
      // HTTP(s)
      if (path.startsWith("http://") || path.startsWith("https://"))
        return URL(path).openStream()

      // Parse Android Uri
      val uri = Uri.parse(uriString)

      when (uri.scheme) {
        ContentResolver.SCHEME_ANDROID_RESOURCE,
        ContentResolver.SCHEME_CONTENT ->
          return context.contentResolver.openInputStream(uri)

        "asset" -> {
          // asset://folder/file names the folder as the host, asset:///folder/file does not
          val assetPath = (uri.authority.orEmpty() + uri.path.orEmpty()).removePrefix("/")
          return context.assets.open(assetPath)
        }
      }

      // Fallback – treat as a file path
      return FileInputStream(path)
    } catch (e: Exception) {
      e.printStackTrace()
      return null
    }
  }


  /** Decode a bitmap from a URI string */
  fun loadBitmap(
    context: Context,
    uriString: String,
    options: BitmapFactory.Options? = null
  ): Bitmap? {
    val stream = openInputStream(context, uriString)
    // use closes the stream after decoding, even when decoding throws.
    stream?.use {
      return BitmapFactory.decodeStream(it, null, options)
    }
    return null
  }
}
