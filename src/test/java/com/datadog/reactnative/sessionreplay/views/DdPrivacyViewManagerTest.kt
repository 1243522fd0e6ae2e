/*
 * Tests the privacy view manager through the React side of a Host. A view is created by name and
 * tag, props are sent as JSON, and the test checks the view's fields, its native-ID tag and the
 * PrivacyOverride that SessionReplayPrivacy.of reports for it. Later updates change only the props
 * they carry. Setters that get a null view, and props sent to a tag with no view, must neither
 * throw nor create anything.
 */
package com.datadog.reactnative.sessionreplay.views

import com.datadog.android.sessionreplay.ImagePrivacy
import com.datadog.android.sessionreplay.PrivacyOverride
import com.datadog.android.sessionreplay.SessionReplayPrivacy
import com.datadog.android.sessionreplay.TextAndInputPrivacy
import com.datadog.android.sessionreplay.TouchPrivacy
import com.facebook.react.R
import host.Host
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DdPrivacyViewManagerTest {
  private val host = Host(RuntimeEnvironment.getApplication())
  private val react = host.react

  @After
  fun tearDown() = host.shutdown()

  @Test
  fun everyPropReachesTheViewAndSessionReplay() {
    val view = react.createView("DdPrivacyView", 7) as DdPrivacyView
    val props = JSONObject().put("hide", true).put("textAndInputPrivacy", "MASK_ALL_INPUTS").put("imagePrivacy", "MASK_ALL")
      .put("touchPrivacy", "HIDE").put("nativeID", "summary").put("attributes", JSONObject().put("id", "a1"))
    react.updateProps("DdPrivacyView", 7, props)
    assertEquals(listOf(true, "MASK_ALL_INPUTS", "MASK_ALL", "HIDE", "summary"), listOf(view.hide, view.textAndInputPrivacy, view.imagePrivacy, view.touchPrivacy, view.nativeID))
    // The nativeID prop is also stored as a view tag under R.id.view_tag_native_id.
    assertEquals("summary", view.getTag(R.id.view_tag_native_id))
    assertEquals(PrivacyOverride(true, TextAndInputPrivacy.MASK_ALL_INPUTS, ImagePrivacy.MASK_ALL, TouchPrivacy.HIDE), SessionReplayPrivacy.of(view))
    // A partial update: hide turns false and a JSON null clears touchPrivacy, while the text and
    // image privacy from the first update are kept.
    react.updateProps("DdPrivacyView", 7, JSONObject().put("hide", false).put("touchPrivacy", JSONObject.NULL))
    assertEquals(PrivacyOverride(false, TextAndInputPrivacy.MASK_ALL_INPUTS, ImagePrivacy.MASK_ALL, null), SessionReplayPrivacy.of(view))
  }

  @Test
  fun attributeValuesArriveAsText() {
    val view = react.createView("DdPrivacyView", 8) as DdPrivacyView
    react.updateProps("DdPrivacyView", 8, JSONObject().put("attributes", JSONObject().put("count", 3).put("vip", true).put("name", "x")))
    // Every attribute value is turned into text. The number 3 arrives as a double, so it reads
    // "3.0".
    assertEquals(mapOf("count" to "3.0", "vip" to "true", "name" to "x"), view.attributes)
  }

  @Test
  fun aPropForAMissingViewDoesNothing() {
    val manager = react.viewManagers["DdPrivacyView"] as DdPrivacyViewManager
    manager.setHide(null, true)
    manager.setAttributes(null, null)
    // Tag 99 was never created, so this update must be dropped without creating a view.
    react.updateProps("DdPrivacyView", 99, JSONObject().put("hide", true))
    assertTrue(react.uiManager.views.isEmpty())
  }
}
