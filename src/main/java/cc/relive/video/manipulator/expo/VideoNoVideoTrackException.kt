/*
 * Coded error reporting that the given asset contains no video track.
 */
package cc.relive.video.manipulator.expo

import expo.modules.kotlin.exception.CodedException

class VideoNoVideoTrackException : CodedException("Asset has no video track")
