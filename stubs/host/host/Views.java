// Host stand-in: React Native's UI manager creating a view through its manager, with the touch responder it hands
// to every view (a class react-android keeps internal to Kotlin callers).
package host;

import android.view.View;

import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

final class Views {
    private static final JSResponderHandler RESPONDER = new JSResponderHandler();

    private Views() {
    }

    static View create(ViewManager<?, ?> manager, int tag, ThemedReactContext context) {
        return manager.createView(tag, context, null, null, RESPONDER);
    }
}
