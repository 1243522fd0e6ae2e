// Host stand-in: plays Android's part of the start under Robolectric, as a device would. Robolectric records
// startService and bindService but creates no service: this creates the real service on its first start or bind,
// hands its binder to the connection, keeps it among the running services while it runs, unbinds and destroys
// it as Android does. It holds what else the device has (the system's activities, the app's main activity, H.264
// and AAC codecs, OpenGL ES 3.0, videos and photos), delivers intents to the activity the manifest names, and plays
// the user and the world: GPS fixes, permissions and their requests, GPS on or off, time passing.
package host

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Service
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.pm.ConfigurationInfo
import android.location.Location
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.location.LocationManager
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.provider.Settings
import androidx.media3.extractor.AacUtil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class Device(val app: Application) {
  private class Record(val controller: ServiceController<out Service>, val intent: Intent) {
    var binder: IBinder? = null
    var bound = false
    var rebind = false
    var started = false
    var startId = 0
  }

  private val records = LinkedHashMap<ComponentName, Record>()
  private val jsThread = Executors.newSingleThreadExecutor { Thread(it, "js") }
  private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  /** The binder Android hands out for a service: the service is created and bound when the client first uses it. */
  private inner class ServiceBinder(private val component: ComponentName) : Binder() {
    override fun queryLocalInterface(descriptor: String): IInterface? = connect(component).queryLocalInterface(descriptor)
  }

  init {
    newProcess()
    val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES)
    for (service in info.services.orEmpty()) {
      val component = ComponentName(app.packageName, service.name)
      shadowOf(app).setComponentNameAndServiceForBindService(component, ServiceBinder(component))
    }
    shadowOf(locationManager).setLocationEnabled(true)
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    // An intent that no activity takes fails, as on Android; the device's settings app takes its own.
    shadowOf(app).checkActivities(true)
    activity(ComponentName("com.android.settings", "com.android.settings.Settings"), IntentFilter(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    val permissionController = app.packageManager.permissionControllerPackageName
    activity(ComponentName(permissionController, "$permissionController.GrantPermissionsActivity"), IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS))
    appActivity(takesDeepLinks = true)
    glEsVersion(0x30000)
    codecs()
  }

  /** The OpenGL ES version the device reports (0x30000 is 3.0). */
  fun glEsVersion(version: Int) {
    val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    shadowOf(activityManager).setDeviceConfigurationInfo(ConfigurationInfo().also { it.reqGlEsVersion = version })
  }

  /** The device's H.264 (High profile, level 4.2) and AAC encoders and decoders, as SurfaceCodec runs them. */
  private fun codecs() {
    val level = MediaCodecInfo.CodecProfileLevel().also {
      it.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
      it.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42
    }
    for (encoder in listOf(true, false)) {
      for (mime in listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC)) {
        val name = "host.${mime.substringAfter('/')}.${if (encoder) "encoder" else "decoder"}"
        val video = mime == MediaFormat.MIMETYPE_VIDEO_AVC
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder)
          .setMediaFormat(if (video) MediaFormat.createVideoFormat(mime, 1920, 1080) else MediaFormat.createAudioFormat(mime, 48000, 2))
          .setProfileLevels(if (video) arrayOf(level) else arrayOf())
          .setColorFormats(if (video) intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) else intArrayOf()).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(capabilities).build())
        // buffers the size of a device's: a frame of video, some 90 ms of PCM
        val size = if (video) 1 shl 20 else 1 shl 14
        val config = ShadowMediaCodec.CodecConfig(size, size) { input, output -> output.put(input) }
        for (key in listOf(name, mime)) if (encoder) ShadowMediaCodec.addEncoder(key, config) else ShadowMediaCodec.addDecoder(key, config)
      }
    }
  }

  private fun activity(component: ComponentName, vararg filters: IntentFilter) {
    shadowOf(app.packageManager).removeActivity(component)
    shadowOf(app.packageManager).addActivityIfNotPresent(component)
    for (filter in filters) shadowOf(app.packageManager).addIntentFilterForActivity(component, filter.also { it.addCategory(Intent.CATEGORY_DEFAULT) })
  }

  /** The app's main activity, which React Native's host holds: the launcher's, and the taker of the app's deep links. */
  fun appActivity(takesDeepLinks: Boolean) {
    val launcher = IntentFilter(Intent.ACTION_MAIN).also { it.addCategory(Intent.CATEGORY_LAUNCHER) }
    val deepLinks = IntentFilter(Intent.ACTION_VIEW).also { it.addCategory(Intent.CATEGORY_BROWSABLE); it.addDataScheme(app.packageName) }
    activity(ComponentName(app.packageName, "${app.packageName}.MainActivity"), *listOfNotNull(launcher, deepLinks.takeIf { takesDeepLinks }).toTypedArray())
  }

  /** A video the camera recorded into the app's files: an MP4 with an H.264 track (a key frame every second) and an
   *  AAC track of 128 kbps, at about the given bitrate in all. Its frames show the quarters of [quarters], turned on
   *  by one place every second. */
  fun video(name: String, width: Int, height: Int, durationMs: Long, bitrate: Int = 2_000_000, frameRate: Int = 30): Uri {
    val file = File(app.filesDir, name)
    val muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    val videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
    SurfaceCodec.parameterSets(width, height).forEachIndexed { i, set -> videoFormat.setByteBuffer("csd-$i", ByteBuffer.wrap(set)) }
    videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
    val audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
    audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(AacUtil.buildAacLcAudioSpecificConfig(44100, 2)))
    val tracks = listOf(muxer.addTrack(videoFormat), muxer.addTrack(audioFormat))
    muxer.start()
    fun sample(track: Int, bytes: ByteArray, timeUs: Long, key: Boolean) =
      Triple(tracks[track], bytes, MediaCodec.BufferInfo().also { it.set(0, bytes.size, timeUs, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0) })
    // the frames, and AAC frames of 1024 samples, written in time order
    val frames = (0 until durationMs * frameRate / 1000).map { i ->
      val key = i % frameRate == 0L
      sample(0, SurfaceCodec.frame(key, (bitrate - 128_000) / 8 / frameRate), i * 1_000_000 / frameRate, key)
    }
    val aac = (0 until durationMs * 44100 / 1024_000).map { i -> sample(1, ByteArray(128_000 / 8 * 1024 / 44100), i * 1024 * 1_000_000 / 44100, true) }
    for ((track, bytes, info) in (frames + aac).sortedBy { it.third.presentationTimeUs }) muxer.writeSampleData(track, ByteBuffer.wrap(bytes), info)
    muxer.stop()
    muxer.release()
    DeviceRetriever.pictures[file.path] = { timeUs -> quarters(width, height, (timeUs / 1_000_000).toInt()) }
    return Uri.fromFile(file)
  }

  /** Four coloured quarters (red, green, blue, white from the top left), each colour moved on by `turn` quarters. */
  fun quarters(width: Int, height: Int, turn: Int = 0): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val colours = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE)
    for (i in 0 until 4) {
      val paint = Paint().also { it.color = colours[(i + 4 - turn % 4) % 4] }
      val x = (i % 2) * width / 2f
      val y = (i / 2) * height / 2f
      canvas.drawRect(x, y, x + width / 2f, y + height / 2f, paint)
    }
    return bitmap
  }

  /** A photo in the app's files: four coloured quarters, as a camera would save a JPEG. */
  fun image(name: String, width: Int, height: Int): File {
    val file = File(app.filesDir, name)
    val format = if (name.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
    file.outputStream().use { quarters(width, height).compress(format, 95, it) }
    return file
  }

  /** The device's file manager, which shares the files the user picks. */
  val documents: Documents by lazy { Documents.install() }

  /** Android delivers an intent to the app: the manifest decides which activity takes it, and it is started. */
  fun open(intent: Intent): Activity {
    val info = app.packageManager.resolveActivity(Intent(intent).setPackage(app.packageName), 0)
      ?: throw ActivityNotFoundException(intent.toString())
    intent.component = ComponentName(app.packageName, info.activityInfo.name)
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(info.activityInfo.name) as Class<out Activity>
    return Robolectric.buildActivity(type, intent).setup().get()
  }

  /** The user answers the permission request an activity made last. */
  fun answerPermissionRequest(activity: Activity, granted: Boolean) {
    val request = requireNotNull(shadowOf(activity).lastRequestedPermission) { "No permission was requested" }
    val permissions = request.requestedPermissions
    if (granted) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
    turn()
  }

  /** The service's record, creating the service first. Robolectric's controller turns the main looper while it
   *  creates, so the record is kept before onCreate runs. */
  private fun record(component: ComponentName): Record {
    records[component]?.let { return it }
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(component.className) as Class<out Service>
    val intent = Intent().setComponent(component)
    val record = Record(Robolectric.buildService(type, intent), intent)
    records[component] = record
    publishRunning()
    record.controller.create()
    return record
  }

  private fun connect(component: ComponentName): IBinder {
    val record = record(component)
    if (!record.bound) {
      if (record.binder == null) {
        record.binder = record.controller.get().onBind(record.intent)
      } else if (record.rebind) {
        record.controller.get().onRebind(record.intent)
      }
      record.bound = true
    }
    return record.binder!!
  }

  private fun publishRunning() {
    val running = records.keys.map { component ->
      ActivityManager.RunningServiceInfo().also { it.service = component; it.started = records[component]?.started ?: false }
    }
    shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(running)
  }

  /** Every connection bound so far, and how many of Robolectric's started services were their binds: Robolectric
   *  lists each bind among the started services, which Android does not take for a start. */
  private val bindings = Collections.newSetFromMap(IdentityHashMap<ServiceConnection, Boolean>())
  private var bindsSeen = 0

  /** What Android does between two looper turns: start, unbind, stop and destroy services. */
  private fun serviceTurn() {
    val started = generateSequence { shadowOf(app).nextStartedService }.toList()
    // read after the started services, as Robolectric lists a bind's connection before its intent
    bindings += shadowOf(app).boundServiceConnections + shadowOf(app).unboundServiceConnections
    for (intent in started) {
      if (bindsSeen < bindings.size) {
        bindsSeen++
        continue
      }
      val record = record(intent.component!!)
      record.started = true
      record.controller.withIntent(intent).startCommand(0, ++record.startId)
      publishRunning()
    }
    while (true) {
      val intent = shadowOf(app).nextStoppedService ?: break
      records[intent.component]?.started = false
    }
    if (shadowOf(app).boundServiceConnections.isEmpty()) {
      for (record in records.values.filter { it.bound }) {
        record.bound = false
        record.rebind = record.controller.get().onUnbind(record.intent)
      }
    }
    for ((component, record) in records.entries.toList()) {
      if (shadowOf(record.controller.get()).isStoppedBySelf) record.started = false
      if (!record.started && !record.bound) {
        records.remove(component)
        record.controller.destroy()
      }
    }
    publishRunning()
  }

  /** One turn of the main thread: services, then every message due on the main looper. */
  fun turn() {
    serviceTurn()
    shadowOf(Looper.getMainLooper()).idle()
    serviceTurn()
  }

  /** Runs a call on the JS thread, as the app's JavaScript calls native code, while the main thread turns and the
   *  device's time passes with the time the call takes. */
  fun <T> call(block: () -> T): T {
    turn()
    val future = jsThread.submit(Callable { block() })
    while (true) {
      try {
        return future.get(5, TimeUnit.MILLISECONDS).also { turn() }
      } catch (e: TimeoutException) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        turn()
      } catch (e: ExecutionException) {
        throw e.cause!!
      }
    }
  }

  /** Time passes: real time for the app's timers, and the main looper's clock with it. */
  fun advance(millis: Long) {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
      val step = minOf(20L, end - System.currentTimeMillis()).coerceAtLeast(1)
      Thread.sleep(step)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
      turn()
    }
    turn()
  }

  fun fix(lat: Double, lon: Double, altitude: Double? = null, speed: Float? = null, accuracy: Float? = null, bearing: Float? = null, time: Long? = null) {
    val location = Location(LocationManager.GPS_PROVIDER)
    location.latitude = lat
    location.longitude = lon
    altitude?.let { location.altitude = it }
    speed?.let { location.speed = it }
    accuracy?.let { location.accuracy = it }
    bearing?.let { location.bearing = it }
    location.time = time ?: System.currentTimeMillis()
    location.elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    shadowOf(locationManager).simulateLocation(location)
    turn()
  }

  fun permission(granted: Boolean) {
    val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    if (granted) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
    turn()
  }

  fun gps(on: Boolean) {
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
    turn()
  }

  /** The process ends: its services go with it. */
  fun shutdown() {
    records.values.forEach { it.controller.destroy() }
    records.clear()
    jsThread.shutdownNow()
  }
}

/** A new process: the app's process-wide singletons start empty, as they do when Android starts the app. */
private fun newProcess() {
  val field = Class.forName("cc.relive.tracker.android.database.DataManager").getDeclaredField("instance")
  field.isAccessible = true
  field.set(null, null)
}
