/*
 * Holds render options sent from JavaScript; each field may be omitted and then stays null.
 */
package cc.relive.video.manipulator.expo

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class RenderOptions : Record {
    @Field
    val trim: TrimOptions? = null

    @Field
    val compress: CompressOptions? = null
}
