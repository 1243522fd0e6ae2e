// Host stand-in: another app on the device that shares files (a file manager's documents provider). It serves the
// files the script makes as content URIs of its own package, with their MIME types; a file on external storage is
// refused with a SecurityException to an app without READ_EXTERNAL_STORAGE, as Android refuses it.
package host

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.Process
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class Documents : ContentProvider() {
  private class Document(val file: File, val mime: String?, val external: Boolean)

  private val documents = mutableMapOf<String, Document>()

  override fun onCreate() = true

  fun add(name: String, mime: String?, bytes: ByteArray, external: Boolean): Uri {
    val file = File(context!!.cacheDir, "documents/$name").also { it.parentFile!!.mkdirs(); it.writeBytes(bytes) }
    documents[name] = Document(file, mime, external)
    return Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build()
  }

  override fun getType(uri: Uri) = documents[uri.lastPathSegment]?.mime

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val document = documents[uri.lastPathSegment] ?: throw java.io.FileNotFoundException(uri.toString())
    val granted = context!!.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Process.myPid(), Process.myUid())
    if (document.external && granted != PackageManager.PERMISSION_GRANTED) {
      throw SecurityException("Permission Denial: reading $uri requires ${Manifest.permission.READ_EXTERNAL_STORAGE}")
    }
    return ParcelFileDescriptor.open(document.file, ParcelFileDescriptor.MODE_READ_ONLY)
  }

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

  companion object {
    const val AUTHORITY = "com.android.externalstorage.documents"

    /** Installs the provider on the device, under its own package. */
    fun install(): Documents {
      val info = ProviderInfo()
      info.authority = AUTHORITY
      info.packageName = "com.android.externalstorage"
      info.name = Documents::class.java.name
      info.exported = true
      val documents = Robolectric.buildContentProvider(Documents::class.java).create(info).get()
      shadowOf(documents.context!!.packageManager).addOrUpdateProvider(info)
      return documents
    }
  }
}
