package com.datadog.reactnative.sessionreplay.views

import com.datadog.android.sessionreplay.ImagePrivacy
import com.datadog.android.sessionreplay.TextAndInputPrivacy
import com.datadog.android.sessionreplay.TouchPrivacy
import com.datadog.android.sessionreplay.setSessionReplayHidden
import com.datadog.android.sessionreplay.setSessionReplayImagePrivacy
import com.datadog.android.sessionreplay.setSessionReplayTextAndInputPrivacy
import com.datadog.android.sessionreplay.setSessionReplayTouchPrivacy
import com.facebook.react.R
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.views.view.ReactViewGroup

/**
 * A view group whose privacy settings apply to itself and its children in session replay recordings.
 * Privacy values are the names of the session-replay levels; an unknown name clears the override.
 */
class DdPrivacyView(context: ThemedReactContext) : ReactViewGroup(context) {
  var hide: Boolean = false
    private set
  var textAndInputPrivacy: String? = null
    private set
  var imagePrivacy: String? = null
    private set
  var touchPrivacy: String? = null
    private set
  var nativeID: String? = null
    private set
  var attributes: Map<String, String>? = null
    private set

  fun setHide(value: Boolean) {
    hide = value
    setSessionReplayHidden(value)
  }

  fun setTextAndInputPrivacy(value: String?) {
    textAndInputPrivacy = value
    setSessionReplayTextAndInputPrivacy(TextAndInputPrivacy.entries.firstOrNull { it.name == value })
  }

  fun setImagePrivacy(value: String?) {
    imagePrivacy = value
    setSessionReplayImagePrivacy(ImagePrivacy.entries.firstOrNull { it.name == value })
  }

  fun setTouchPrivacy(value: String?) {
    touchPrivacy = value
    setSessionReplayTouchPrivacy(TouchPrivacy.entries.firstOrNull { it.name == value })
  }

  fun setNativeID(value: String?) {
    nativeID = value
    setTag(R.id.view_tag_native_id, value)
  }

  fun setAttributes(value: Map<String, String>?) {
    attributes = value
  }
}
