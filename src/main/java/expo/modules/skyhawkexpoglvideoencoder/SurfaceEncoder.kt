/*
 * Encodes frames drawn on the codec's input surface into an H.264 MP4 file. After start(), a
 * reader thread hands each encoded buffer to the muxer, paired with the next timestamp queued by
 * setPresentationTime(). drainEncoder() ends input, after which the reader stops and releases the
 * codec and muxer and then runs the stored callback.
 */
package expo.modules.skyhawkexpoglvideoencoder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import android.view.Surface
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Video encoder which converts frames provided on [Surface] to video file
 * Class uses android [MediaCodec] to setup codec and android [MediaMuxer] to create video.
 * Each frame added to [timestampQueue] will be written to video file
 */
internal class SurfaceEncoder(
  private val codec: MediaCodec,
  config: Map<String, Any>,
  path: String,
  width: Int,
  height: Int,
  private val onError: (String) -> Unit
) {
  /**
   * The caller's thread adds to this queue and the reader thread removes from it; the nth encoded
   * buffer gets the nth entry.
   */
  private val timestampQueue = ConcurrentLinkedDeque<Long>()
  private val muxer: MediaMuxer
  private var isFlushing: Boolean = false
  private var onDrainedCb: (() -> Unit)? = null
  var surface: Surface
    private set

  /**
   * A Thread can start only once, so start() must be called at most once.
   */
  private val readerThread = Thread {
    readOutputFrames()
  }

  init {
    // first timestamp is always equal to 0
    timestampQueue.add(0)

    // create video format and video file from config values
    val videoFormat =
      MediaFormat.createVideoFormat(
        MediaFormat.MIMETYPE_VIDEO_AVC,
        width,
        height
      )
    videoFormat.setInteger(
      MediaFormat.KEY_COLOR_FORMAT,
      MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
    )

    // Values arrive as Double, so a missing or non-Double entry throws here.
    val bitrate = (config["bitrate"] as Double).toInt()
    videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
    val fps = (config["fps"] as Double).toInt()
    videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
    videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5)
    codec.configure(
      videoFormat,
      null,
      null,
      MediaCodec.CONFIGURE_FLAG_ENCODE
    )
    surface = codec.createInputSurface()

    try {
      muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    } catch (ioe: IOException) {
      Log.e("MediaMuxer", ioe.toString())
      // The codec never started, so there is no stream to end: the codec and its input surface
      // are released.
      codec.stop()
      codec.release()
      surface.release()

      throw RuntimeException("MediaMuxer creation failed", ioe)
    }
  }

  fun start() {
    codec.start()
    readerThread.start()
  }

  /**
   * Adds frame timestamp to queue
   */
  fun setPresentationTime(timestamp: Long) {
    // Scaled by 1000 into presentationTimeUs units: a timestamp of 40 becomes 40000.
    timestampQueue.add(timestamp * 1000)
  }

  /**
   * Only marks the end of input; onDrained runs later on the reader thread, after it sees end of
   * stream or a timeout once isFlushing is set.
   */
  fun drainEncoder(onDrained: () -> Unit) {
    isFlushing = true
    onDrainedCb = onDrained
    codec.signalEndOfInputStream()
  }

  private fun readOutputFrames() {
    var muxerStarted = false
    var trackIndex = -1

    while (true) {
      val bufferInfo = MediaCodec.BufferInfo()
      val encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 1_000_000)
      // An end-of-stream flag stops the loop before that buffer is written.
      if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
        cleanup()
        break
      }

      when (encoderStatus) {
        // Before draining, a one-second timeout just polls again; after drainEncoder() it counts
        // as finished.
        MediaCodec.INFO_TRY_AGAIN_LATER ->
          if (isFlushing) {
            Log.e("GLEncoder", "finish encoding by timeout")
            cleanup()
            break
          }

        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
          if (muxerStarted) {
            onError("muxer already started")
          }
          // The track must be added and the muxer started before any sample is written, which the
          // else branch checks.
          trackIndex = muxer.addTrack(codec.outputFormat)
          muxer.start()
          muxerStarted = true
        }

        MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ->
          Log.e("GLEncoder", "MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED should not be received")

        else -> {
          if (!muxerStarted) {
            onError("muxer is not started yet")
            break
          }

          if (timestampQueue.size <= 0) {
            onError("empty timestamp queue")
            break
          }

          // The codec's own timestamp is replaced. Because the queue is seeded with 0, the first
          // buffer gets 0 and later buffers get the queued values in order.
          bufferInfo.presentationTimeUs = timestampQueue.remove()

          val encodedData: ByteBuffer? = codec.getOutputBuffer(encoderStatus)
          if (encodedData == null) {
            onError("buffer not defined")
            break
          }

          muxer.writeSampleData(trackIndex, encodedData, bufferInfo)

          codec.releaseOutputBuffer(encoderStatus, false)
        }
      }
    }
  }

  /**
   * The codec and muxer are stopped before the callback runs, so the callback sees a finished
   * file; it runs on the reader thread.
   */
  private fun cleanup() {
    codec.stop()
    muxer.stop()
    codec.release()
    muxer.release()

    onDrainedCb?.invoke()
  }
}
