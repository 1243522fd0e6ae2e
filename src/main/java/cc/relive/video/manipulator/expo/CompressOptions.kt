/*
 * Holds compression settings that Expo fills from a JavaScript object, with each @Field keeping
 * its default when absent.
 */
package cc.relive.video.manipulator.expo

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class CompressOptions : Record {
  @Field
  var bitrate: Long = 0
    private set

  @Field
  var longestDimension: Int = 0
    private set

  @Field
  val removeAudio: Boolean = true

  /**
   * Stays null unless the caller supplies a frame rate.
   */
  @Field
  var frameRate: Int? = null
    private set
}
