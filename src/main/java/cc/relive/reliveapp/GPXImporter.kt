/*
 * Copies files that other apps open or share with this activity into a private Inbox folder, then
 * hands the last copied file to the main app through a deep link. The launching intent's action
 * decides where the URIs come from; they are queued, and processQueue copies each one through the
 * member importFileFromUri. That member names the file and skips URIs that point into this app's
 * own storage, then calls the top-level copy function. If a read fails and storage permission is
 * missing, the queue is kept and permission is requested; onRequestPermissionsResult resumes the
 * queue. If no activity takes the deep link, the app is launched plainly instead.
 */
package cc.relive.reliveapp

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.facebook.common.streams.LimitedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

const val PERMISSION_REQUEST_CODE = 1

/**
 * Reads the whole stream into memory, capped at maxSize bytes, then writes the bytes to
 * targetFile, replacing any existing content, and returns its path. For example, a file of exactly
 * 52428800 bytes reads as 52428800 bytes, which is below maxSize, so it is kept. A file one byte
 * larger reads as exactly maxSize bytes and is rejected.
 */
fun importFileFromUri(context: Context, sourceUri: Uri, targetFile: File): String {
    Log.d("GPXImport", "URI: ${sourceUri}")
    try {
        context.contentResolver.openInputStream(sourceUri)!!.use { inputStream ->
            val maxSize = 50 * 1024 * 1024 + 1 // 50Mb
            val limitedInputStream = LimitedInputStream(inputStream, maxSize)
            val byteArray = limitedInputStream.readBytes()
            // Reading stops one byte past 50Mb, so a full read means a larger file, which is not cut short.
            if (byteArray.size == maxSize) throw IOException("File larger than 50Mb: ${sourceUri}")
            targetFile.writeBytes(byteArray)
        }
    } catch (e: FileNotFoundException) {
        Log.d("GPXImport", "FileNotFoundException")
        // Passed on, so that the importer asks for read permission.
        throw e
    }
    return targetFile.path
}

class GPXImporter : AppCompatActivity() {

    /**
     * Holds the URIs not yet copied. Each URI is removed only after its copy returns, so after a
     * permission grant, processing resumes at the URI that failed.
     */
    private var uriQueue: MutableList<Uri> = mutableListOf()
    /**
     * Holds the file: URI string of the most recent copy. It stays null if every URI was skipped,
     * and the deep link then carries an empty path.
     */
    private var lastCopiedFileUri: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any other action, or a missing intent, leaves the activity open without copying
        // anything.
        val action = intent?.action
        if (Intent.ACTION_VIEW == action) {
            handleOpenSingle(intent);
        } else if (Intent.ACTION_EDIT == action) {
            handleOpenSingle(intent);
        } else if (Intent.ACTION_SEND == action) {
            handleSendSingle(intent);
        } else if (Intent.ACTION_SEND_MULTIPLE == action) {
            handleSendMultiple(intent);
        }
    }

    private fun handleOpenSingle(intent: Intent) {
        Log.d("GPXImport", "handleOpenSingle")
        intent.data?.let {
            uriQueue.add(it)
            val success = processQueue()
            if (success) triggerImportInApp()
        }
    }


    private fun handleSendSingle(intent: Intent) {
        Log.d("GPXImport", "handleSendSingle")
        intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let {
            uriQueue.add(it)
            val success = processQueue()
            if (success) triggerImportInApp()
        }
    }

    private fun handleSendMultiple(intent: Intent) {
        Log.d("GPXImport", "handleSendMultiple")
        intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let {
            uriQueue.addAll(it)
            val success = processQueue()
            if (success) triggerImportInApp()
        }
    }

    /**
     * Returns false only after requesting permission. Every other failure is thrown, and the URIs
     * not yet copied stay queued.
     */
    private fun processQueue(): Boolean {
        Log.d("GPXImport", "Process queue. Size: ${uriQueue.size}")
        try {
            val iterator = uriQueue.iterator()
            while (iterator.hasNext()) {
                importFileFromUri(iterator.next())
                iterator.remove()
            }
        } catch (e: Exception) {
            when (e) {
                is SecurityException, is FileNotFoundException -> {
                    // If the permission is already held, the failure is not a permission problem,
                    // so it is passed on.
                    if (!hasExternalStoragePermission()) {
                        requestExternalStoragePermission()
                        return false
                    } else {
                        throw e
                    }
                }
                // Any other failure, such as an I/O error, is not taken for a successful copy.
                else -> throw e
            }
        }

        // Reached after a full pass; the queue is dropped so later calls start empty.
        uriQueue = mutableListOf()
        return true
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison against the data
     * directory. For content URIs, the authority is resolved to the package that owns its
     * provider. A URI with no path or no authority counts as private and is skipped. Any other
     * scheme counts as not private.
     */
    private fun isPrivateAppUri(uri: Uri): Boolean {
        return when (uri.scheme) {
            ContentResolver.SCHEME_FILE -> {
                val path = uri.path ?: return true
                val dataDir = File(applicationInfo.dataDir).canonicalFile
                // File.startsWith compares whole path components, so a sibling directory whose
                // name merely begins with the data directory's name does not match.
                File(path).canonicalFile.startsWith(dataDir)
            }
            ContentResolver.SCHEME_CONTENT -> {
                val authority = uri.authority ?: return true
                packageManager.resolveContentProvider(authority, 0)?.packageName == packageName
            }
            else -> false
        }
    }

    private fun importFileFromUri(uri: Uri) {
        if (isPrivateAppUri(uri)) {
            Log.d("GPXImport", "Skipping URI of this app: ${uri}")
            return
        }
        // Strips quotes, asterisks, slashes, colons, angle brackets, question marks, pipes and
        // backslashes. For example, "a:b?.gpx" becomes "ab.gpx".
        val invalidCharsRegexp = "[\"*/:<>?|\\\\]+".toRegex()
        var filename = uri.lastPathSegment?.replace(invalidCharsRegexp, "") ?: "imported"
        if (!filename.contains('.')) {
            val mimeType = contentResolver.getType(uri) ?: ""
            Log.d("GPXImport", "extension ${mimeType}")
            // The extension is chosen only when the name has no dot. An unknown or missing MIME
            // type falls back to ".gpx"; for example, "track" with "application/vnd.ant.fit"
            // becomes "track.fit".
            filename += when (mimeType) {
                "application/gpx" -> ".gpx"
                "application/gpx+xml" -> ".gpx"
                "text/xml" -> ".gpx"
                "application/vnd.garmin.tcx+xml" -> ".tcx"
                "application/vnd.ant.fit" -> ".fit"
                "image/fits" -> ".fit" // Weird Mime type reported for fit files
                "application/fits" -> ".fit"
                else -> ".gpx"
            }
        }

        val inboxDir = File(applicationContext.applicationInfo.dataDir + "/files/" + "Inbox/")
        inboxDir.mkdirs()
        // A later import with the same name replaces the earlier copy.
        val newFile = File(inboxDir, filename);
        Log.d("GPXImport", "Copying to ${newFile.path}")
        importFileFromUri(this, uri, newFile)
        this.lastCopiedFileUri = Uri.fromFile(newFile).toString()
    }

    private fun triggerImportInApp() {
        // The whole file URI is percent-encoded into a single path segment, so its slashes become
        // %2F.
        val relativePath = Uri.encode(this.lastCopiedFileUri ?: "");
        val deepLinkUri = Uri.parse("cc.relive.reliveapp:///file-import/${relativePath}");

        Log.d("GPXImport", "triggerImportInApp uri=$deepLinkUri")
        val intent = Intent(Intent.ACTION_VIEW, deepLinkUri)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.setPackage("cc.relive.reliveapp")

        try {
            this.startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            Log.e("GPXImport", "No Activity found for ${deepLinkUri}", e);
            openApp();
        } finally {
            // Runs in finally so the activity closes both after the deep link starts and after the
            // fallback.
            this.finish();
        }

    }

    private fun openApp() {
        Log.d("GPXImport", "openApp: cc.relive.reliveapp")
        // When the package has no launch intent, nothing is started.
        val launchIntent = packageManager.getLaunchIntentForPackage("cc.relive.reliveapp")
        if (launchIntent != null) {
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(launchIntent)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d("GPXImport", "Permission result ${requestCode} permission: ${permissions.firstOrNull()} was ${grantResults.firstOrNull()}")
        // Only the first permission result is read, as a single permission is requested; an
        // interrupted request gives none and counts as denied.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED && uriQueue.isNotEmpty()) {
            processQueue();
            triggerImportInApp();
        } else {
            openApp();
        }

    }

    private fun hasExternalStoragePermission(): Boolean =
        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    private fun requestExternalStoragePermission() {
        Log.d("GPXImport", "Request external storage permission")
        try {
            // The result arrives in onRequestPermissionsResult, which continues the queue that
            // processQueue left in place.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                PERMISSION_REQUEST_CODE
            )
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }
}
