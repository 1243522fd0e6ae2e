package cc.relive.video.manipulator.expo

import expo.modules.kotlin.exception.CodedException

/**
 * Raised when the trim starts before the video or ends after it.
 */
class VideoInvalidTrimException : CodedException("Trim range is outside of the video")
