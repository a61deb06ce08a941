// Stand-in for Flutter's loader: there are no native libraries or assets to load here.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public class FlutterLoader {
    private boolean initialized;

    public void startInitialization(Context applicationContext) {
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        initialized = true;
    }

    public String findAppBundlePath() {
        if (!initialized) {
            throw new IllegalStateException("ensureInitializationComplete must be called first");
        }
        return "flutter_assets";
    }
}
