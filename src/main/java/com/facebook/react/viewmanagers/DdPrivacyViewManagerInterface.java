/**
 * In the form React Native's codegen generates from the DdPrivacyView component spec.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;

public interface DdPrivacyViewManagerInterface<T extends View> {
  void setHide(T view, boolean value);
  void setTextAndInputPrivacy(T view, @Nullable String value);
  void setImagePrivacy(T view, @Nullable String value);
  void setTouchPrivacy(T view, @Nullable String value);
  void setNativeID(T view, @Nullable String value);
  void setAttributes(T view, @Nullable ReadableMap value);
}
