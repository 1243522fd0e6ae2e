/*
 * Registers a single RNUxcamModule for each React context as this package's native module and
 * contributes no view managers.
 */
package com.uxcam;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** Registers the RNUxcam module with React Native. */
public class RNUxcamPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new RNUxcamModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The package provides no native UI components; the module reaches views by their tag
        // instead.
        return Collections.emptyList();
    }
}
