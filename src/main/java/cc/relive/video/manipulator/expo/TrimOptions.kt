package cc.relive.video.manipulator.expo

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * The part of the source to keep, in milliseconds of the source timeline.
 */
class TrimOptions : Record {
  @Field
  val startTimeMs: Long = 0

  @Field
  val endTimeMs: Long = 0
}
