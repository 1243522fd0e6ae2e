// Host stand-in: the device's codecs. Robolectric's codec shadow passes each input buffer to one output buffer; this
// adds what a device's H.264 and AAC codecs do around that. An encoder hands out an input surface, and each frame
// posted to it (by an EGL swap at the time eglPresentationTimeANDROID set, or by a canvas) is queued as an encoded
// H.264 frame, a key frame every I-frame interval, after a first codec-config buffer (SPS and PPS); an encoder's
// output format carries its codec-specific data. A decoder's output format is raw: an AAC decoder gives 16-bit PCM
// of 1024 samples a frame, and a video decoder renders each buffer released with render to the SurfaceTexture
// behind its output surface, at the buffer's time. The pictures themselves are not coded: a frame carries none.
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Build
import android.view.Surface
import androidx.media3.common.util.MediaFormatUtil
import androidx.media3.extractor.AacUtil
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.codecs.h264.H264Utils
import org.jcodec.common.model.Size
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

@Implements(MediaCodec::class)
class SurfaceCodec : ShadowMediaCodec() {
  @RealObject
  private lateinit var codec: MediaCodec
  private lateinit var name: String
  private lateinit var configured: MediaFormat
  private var encoder = false
  private var parameterSets = listOf<ByteArray>()
  private var pcmFrameBytes = 0
  private var texture: DeviceTexture? = null
  private val times = ConcurrentHashMap<Int, Long>()
  private var lastKeyUs: Long? = null
  private var lastUs = 0L

  /** A codec made for a type is the device's codec of that type, by its name. */
  @Implementation
  override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
    super.__constructor__(name, nameIsType, encoder)
    this.name = if (!nameIsType) name else MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.first { it.isEncoder == encoder && name in it.supportedTypes }.name
  }

  @Implementation
  protected fun getCanonicalName() = name

  @Implementation(minSdk = Build.VERSION_CODES.O_MR1)
  override fun native_configure(keys: Array<String>?, values: Array<Any>?, surface: Surface?, crypto: MediaCrypto?, @ClassName("android.os.IHwBinder") descramblerBinder: Any?, flags: Int) {
    super.native_configure(keys, values, surface, crypto, descramblerBinder, flags)
    configured = codec.inputFormat
    encoder = flags and MediaCodec.CONFIGURE_FLAG_ENCODE != 0
    texture = surface?.let(DeviceTexture::of)
    // the format the codec reports first
    val output = codec.outputFormat
    val mime = configured.getString(MediaFormat.KEY_MIME)!!
    when {
      encoder && mime == MediaFormat.MIMETYPE_VIDEO_AVC -> {
        parameterSets = parameterSets(configured.getInteger(MediaFormat.KEY_WIDTH), configured.getInteger(MediaFormat.KEY_HEIGHT))
        parameterSets.forEachIndexed { i, set -> output.setByteBuffer("csd-$i", ByteBuffer.wrap(set)) }
      }
      encoder -> output.setByteBuffer("csd-0", ByteBuffer.wrap(AacUtil.buildAacLcAudioSpecificConfig(
        configured.getInteger(MediaFormat.KEY_SAMPLE_RATE), configured.getInteger(MediaFormat.KEY_CHANNEL_COUNT))))
      mime.startsWith("video/") -> output.setString(MediaFormat.KEY_MIME, "video/raw")
      else -> {
        output.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_RAW)
        output.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
        // an AAC frame decodes to 1024 samples a channel
        pcmFrameBytes = 1024 * 2 * configured.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
      }
    }
  }

  /** The encoder's input surface: each frame posted to it is encoded. */
  inner class InputSurface : Surface(SurfaceTexture(false)) {
    override fun lockCanvas(inOutDirty: Rect?) = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))

    override fun unlockCanvasAndPost(canvas: Canvas) = post(System.nanoTime())

    fun post(timeNs: Long) = encode(timeNs / 1000)
  }

  private fun encode(timeUs: Long) {
    val lastKey = lastKeyUs
    if (lastKey == null) queue(parameterSets.reduce(ByteArray::plus), MediaCodec.BUFFER_FLAG_CODEC_CONFIG, timeUs)
    val interval = MediaFormatUtil.getFloatFromIntOrFloat(configured, MediaFormat.KEY_I_FRAME_INTERVAL, 1f)
    val key = lastKey == null || interval >= 0 && timeUs - lastKey >= interval * 1_000_000
    if (key) lastKeyUs = timeUs
    queue(frame(key, 16), if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0, timeUs)
  }

  private fun queue(bytes: ByteArray, flags: Int, timeUs: Long) {
    val index = codec.dequeueInputBuffer(-1)
    codec.getInputBuffer(index)!!.apply { clear(); put(bytes) }
    codec.queueInputBuffer(index, 0, bytes.size, timeUs, flags)
    lastUs = timeUs
  }

  @Implementation
  protected fun createInputSurface(): Surface = InputSurface()

  @Implementation
  protected fun signalEndOfInputStream() = queue(ByteArray(0), MediaCodec.BUFFER_FLAG_END_OF_STREAM, lastUs)

  @Implementation
  override fun native_queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
    if (pcmFrameBytes == 0 || size == 0 || flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
      return super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags)
    }
    getBuffer(true, index).apply { clear(); put(ByteArray(pcmFrameBytes)) }
    super.native_queueInputBuffer(index, 0, pcmFrameBytes, presentationTimeUs, flags)
  }

  @Implementation
  override fun native_dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int =
    super.native_dequeueOutputBuffer(info, timeoutUs).also { if (it >= 0) times[it] = info.presentationTimeUs }

  @Implementation
  override fun releaseOutputBuffer(index: Int, renderer: Boolean) {
    val timeUs = times[index]
    super.releaseOutputBuffer(index, renderer)
    if (renderer && timeUs != null) texture?.post(timeUs * 1000)
  }

  @Implementation
  override fun releaseOutputBuffer(index: Int, renderTimestampNs: Long) {
    super.releaseOutputBuffer(index, renderTimestampNs)
    texture?.post(renderTimestampNs)
  }

  companion object {
    private val startCode = byteArrayOf(0, 0, 0, 1)

    /** An H.264 stream's SPS and PPS for a picture size, each behind a start code. */
    fun parameterSets(width: Int, height: Int): List<ByteArray> {
      val jcodec = H264Encoder.createH264Encoder()
      return listOf(0x67 to H264Utils.writeSPS(jcodec.initSPS(Size(width, height)), 64), 0x68 to H264Utils.writePPS(jcodec.initPPS(), 64))
        .map { (header, set) -> startCode + header.toByte() + ByteArray(set.remaining()).also(set::get) }
    }

    /** An H.264 frame's slice: IDR for a key frame, of the given size behind its header. */
    fun frame(key: Boolean, size: Int) = startCode + (if (key) 0x65 else 0x41).toByte() + ByteArray(size) { (it % 251 + 1).toByte() }
  }
}
