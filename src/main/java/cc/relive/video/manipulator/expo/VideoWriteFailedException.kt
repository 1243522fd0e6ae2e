/*
 * An Expo coded exception for a failed file write, naming the file in its message.
 */
package cc.relive.video.manipulator.expo

import expo.modules.kotlin.exception.CodedException

class VideoWriteFailedException(file: String) :
  CodedException("Writing image data to the file has failed: $file")
