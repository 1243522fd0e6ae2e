package cc.relive.video.manipulator.expo

import expo.modules.kotlin.exception.CodedException

/**
 * Raised when the trim starts before the video, ends after it, or does not end after it starts.
 */
class VideoInvalidTrimException : CodedException("Trim range is outside of the video")
