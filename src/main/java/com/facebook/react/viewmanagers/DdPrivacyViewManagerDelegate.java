/**
 * In the form React Native's codegen generates from the DdPrivacyView component spec.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class DdPrivacyViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & DdPrivacyViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public DdPrivacyViewManagerDelegate(U viewManager) {
    super(viewManager);
  }

  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "hide":
        mViewManager.setHide(view, value == null ? false : (boolean) value);
        break;
      case "textAndInputPrivacy":
        mViewManager.setTextAndInputPrivacy(view, value == null ? null : (String) value);
        break;
      case "imagePrivacy":
        mViewManager.setImagePrivacy(view, value == null ? null : (String) value);
        break;
      case "touchPrivacy":
        mViewManager.setTouchPrivacy(view, value == null ? null : (String) value);
        break;
      case "nativeID":
        mViewManager.setNativeID(view, value == null ? null : (String) value);
        break;
      case "attributes":
        mViewManager.setAttributes(view, (ReadableMap) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }
}
