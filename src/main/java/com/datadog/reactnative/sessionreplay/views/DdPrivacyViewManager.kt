/*
 * Bridges React Native props onto DdPrivacyView instances. React calls createViewInstance to build
 * each view, then routes every prop update through the generated delegate or the @ReactProp
 * setters. Each setter forwards the value to the method of the same name on the view. The manager
 * keeps no per-view state, so all state lives in the views themselves.
 */
package com.datadog.reactnative.sessionreplay.views

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.viewmanagers.DdPrivacyViewManagerDelegate
import com.facebook.react.viewmanagers.DdPrivacyViewManagerInterface

class DdPrivacyViewManager(context: ReactApplicationContext) :
  ViewGroupManager<DdPrivacyView>(),
  DdPrivacyViewManagerInterface<DdPrivacyView> {
  /**
   * Built once per manager, the generated delegate maps each incoming prop name to the setter of
   * the same name on this class.
   */
  private val delegate: ViewManagerDelegate<DdPrivacyView> = DdPrivacyViewManagerDelegate(this)

  override fun getDelegate(): ViewManagerDelegate<DdPrivacyView> = delegate

  override fun getName(): String = REACT_CLASS

  override fun createViewInstance(context: ThemedReactContext): DdPrivacyView = DdPrivacyView(context)

  @ReactProp(name = "hide")
  override fun setHide(
    view: DdPrivacyView?,
    value: Boolean,
  ) {
    // Null-safe call: a null view makes this setter, like every setter below, do nothing.
    view?.setHide(value)
  }

  @ReactProp(name = "textAndInputPrivacy")
  override fun setTextAndInputPrivacy(
    view: DdPrivacyView?,
    value: String?,
  ) {
    view?.setTextAndInputPrivacy(value)
  }

  @ReactProp(name = "imagePrivacy")
  override fun setImagePrivacy(
    view: DdPrivacyView?,
    value: String?,
  ) {
    view?.setImagePrivacy(value)
  }

  @ReactProp(name = "touchPrivacy")
  override fun setTouchPrivacy(
    view: DdPrivacyView?,
    value: String?,
  ) {
    view?.setTouchPrivacy(value)
  }

  @ReactProp(name = "nativeID")
  override fun setNativeID(
    view: DdPrivacyView?,
    value: String?,
  ) {
    view?.setNativeID(value)
  }

  @ReactProp(name = "attributes")
  override fun setAttributes(
    view: DdPrivacyView?,
    map: ReadableMap?,
  ) {
    // JS numbers arrive as Double, so a value of 3 is stored as the text "3.0". A null map passes
    // null on to the view.
    view?.setAttributes(map?.toHashMap()?.mapValues { it.value.toString() })
  }

  companion object {
    const val REACT_CLASS = "DdPrivacyView"
  }
}
