package com.jalderix.nitro.com.mediatoolkit

import android.util.Log

class MediaToolkitOnLoad {
  // Ensure single-load of the native library
  companion object {
    private const val TAG = "MediaToolkitOnLoad"
    private var didLoad = false

    /**
     * Safe to call repeatedly. The flag is set only after a successful load, so a failed load is
     * tried again on the next call.
     */
    @JvmStatic
    fun initializeNative() {
      // Avoid double library load on re-mounts
      if (didLoad) return
      try {
        Log.i(TAG, "Loading MediaToolkit C++ library...")
        // Load the C++ shared library built for this package
        System.loadLibrary("MediaToolkit")
        Log.i(TAG, "Successfully loaded MediaToolkit C++ library!")
        didLoad = true
      } catch (e: Error) {
        Log.e(
          TAG,
          "Failed to load MediaToolkit C++ library! Is it properly installed and linked? " +
            "Is the name correct? (see `CMakeLists.txt`, at `add_library(...)`)",
          e
        )
        throw e
      }
    }
  }
}
