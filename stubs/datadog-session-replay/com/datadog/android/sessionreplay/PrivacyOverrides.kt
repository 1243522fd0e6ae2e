// Stand-in for Datadog's session-replay SDK (dd-sdk-android-session-replay, not served here): the privacy overrides
// a view sets on itself for a recording, with only the members the app calls. It records the overrides it is
// given, per view, as the SDK keeps them for its recorder, and answers from them.
package com.datadog.android.sessionreplay

import android.view.View
import java.util.WeakHashMap

enum class TextAndInputPrivacy { MASK_SENSITIVE_INPUTS, MASK_ALL_INPUTS, MASK_ALL }

enum class ImagePrivacy { MASK_NONE, MASK_LARGE_ONLY, MASK_ALL }

enum class TouchPrivacy { SHOW, HIDE }

/** What the recorder holds for one view. */
data class PrivacyOverride(
  val hidden: Boolean = false,
  val textAndInputPrivacy: TextAndInputPrivacy? = null,
  val imagePrivacy: ImagePrivacy? = null,
  val touchPrivacy: TouchPrivacy? = null,
)

object SessionReplayPrivacy {
  private val overrides = WeakHashMap<View, PrivacyOverride>()

  fun of(view: View): PrivacyOverride = synchronized(overrides) { overrides[view] ?: PrivacyOverride() }

  internal fun update(view: View, change: (PrivacyOverride) -> PrivacyOverride) = synchronized(overrides) {
    overrides[view] = change(of(view))
  }
}

fun View.setSessionReplayHidden(hide: Boolean) = SessionReplayPrivacy.update(this) { it.copy(hidden = hide) }

fun View.setSessionReplayTextAndInputPrivacy(privacy: TextAndInputPrivacy?) =
  SessionReplayPrivacy.update(this) { it.copy(textAndInputPrivacy = privacy) }

fun View.setSessionReplayImagePrivacy(privacy: ImagePrivacy?) = SessionReplayPrivacy.update(this) { it.copy(imagePrivacy = privacy) }

fun View.setSessionReplayTouchPrivacy(privacy: TouchPrivacy?) = SessionReplayPrivacy.update(this) { it.copy(touchPrivacy = privacy) }
