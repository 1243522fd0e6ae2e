package cc.relive.video.manipulator.expo

import com.otaliastudios.transcoder.common.TrackType
import com.otaliastudios.transcoder.source.DataSource
import com.otaliastudios.transcoder.source.DataSourceWrapper

import kotlin.ranges.coerceIn

/**
 * A [DataSourceWrapper] that clips the source to `[startUs, endUs)`.
 *
 * Frames outside the clip are still read from the extractor, so the decoder
 * keeps its reference frames (e.g. for B-frames), but they are not rendered.
 * Reading continues up to [headroomUs] past [endUs] before the source reports
 * itself as drained.
 *
 * The reported [positionUs] and [durationUs] are normalized to
 * `[0, targetDurationUs]`.
 *
 * @param source The original video [DataSource].
 * @param startUs Clip start in microseconds (source timeline).
 * @param endUs Clip end in microseconds (source timeline).
 * @param headroomUs How many microseconds past [endUs] to keep reading
 *   (defaults to 1.5 s).
 */
public class BFrameAwareClipDataSource(
    source: DataSource,
    private val startUs: Long,
    private val endUs: Long,
    private val headroomUs: Long = 1_500_000L,
) : DataSourceWrapper(source) {

  /**
   * For startUs 2_000_000 and endUs 5_000_000 this is 3_000_000; the headroom is not included.
   */
  private val targetDurationUs: Long = endUs - startUs

  /**
   * Set to `true` once the extractor has been positioned, either by the
   * initial seek to [startUs] in [canReadTrack] or by an explicit [seekTo].
   */
  private var seeked = false

  /** Duration of the clip, not including [headroomUs]. */
  override fun getDurationUs(): Long = targetDurationUs

  /**
   * Intercept the first call to trigger the initial extractor seek, then
   * delegate to the underlying [DataSource].
   */
  override fun canReadTrack(type: TrackType): Boolean {
    // Only the first call seeks, so a seekTo made earlier is not overridden. With startUs 0 the
    // extractor already starts at the clip start, so no seek is issued.
    if (!seeked && startUs > 0) {
      super.seekTo(startUs)
      seeked = true
    }
    return super.canReadTrack(type)
  }

  /**
   * Normalize the source timestamp to `[0, targetDurationUs]` so that
   * timestamps start from zero.
   */
  override fun getPositionUs(): Long = (super.getPositionUs() - startUs).coerceIn(0, targetDurationUs)

  /**
   * Translates a clip-relative position to the source timeline and back.
   */
  override fun seekTo(positionUs: Long): Long {
    val seekTo = super.seekTo(startUs + positionUs)
    seeked = true
    // The source may land on an earlier sync frame: asking for 1_000_000 with startUs 2_000_000
    // may reach 2_800_000 and return 800_000.
    return seekTo - startUs
  }

  /**
   * Keep the pipeline alive until the tail of the clip has been read.
   *
   * We drain only once we have read [headroomUs] beyond [endUs], so frames
   * referenced by the last frames of the clip have been fed to the decoder.
   */
  override fun isDrained(): Boolean {
    if (super.isDrained()) return true
    val tailUs = endUs + headroomUs
    // Uses the raw source position because the normalized one is clamped to targetDurationUs and
    // never reaches the tail. For endUs 5_000_000 this drains at 6_500_000.
    return super.getPositionUs() >= tailUs
  }

  /**
   * Only frames inside `[startUs, endUs)` are rendered; the rest are read
   * but skipped.
   */
  override fun readTrack(chunk: DataSource.Chunk) {
    super.readTrack(chunk)
    // The end is exclusive, so a frame at exactly endUs is skipped. Skipped chunks still reach the
    // decoder; only rendering is turned off.
    val keep = chunk.timeUs in startUs until endUs
    if (!keep) chunk.render = false
  }
}
