/*
 * Coded error whose message says renderAsync was called with no operations.
 */
package cc.relive.video.manipulator.expo

import expo.modules.kotlin.exception.CodedException

class VideoNoOperationsException : CodedException("renderAsync called with no operations")
