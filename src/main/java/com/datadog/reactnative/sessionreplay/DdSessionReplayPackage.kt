package com.datadog.reactnative.sessionreplay

import com.datadog.reactnative.sessionreplay.views.DdPrivacyViewManager
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers the session-replay privacy view with React Native. */
class DdSessionReplayPackage : ReactPackage {

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(DdPrivacyViewManager(reactContext))
}
