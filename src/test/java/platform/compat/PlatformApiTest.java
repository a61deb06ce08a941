/*
 * Calls each PlatformApi helper on real framework objects and reads the effect back. Public
 * getters serve for most checks, and reflection on private fields serves for the surface flags and
 * the back dispatcher.
 */
package platform.compat;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.*;

import android.app.Activity;
import android.hardware.SyncFence;
import android.view.*;
import android.window.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PlatformApiTest {
    @Test
    public void imageReaderBuilder() {
        var b = PlatformApi.newImageReaderBuilder(64, 32);
        // The helpers change the builder passed in; a later call on the same builder changes only
        // the max images, from 7 to 4.
        PlatformApi.configureSevenMaxImages(b);
        PlatformApi.setPrivateImageFormat(b);
        PlatformApi.setReaderUsage(b);
        var r = b.build();
        assertEquals(64, r.getWidth());
        assertEquals(7, r.getMaxImages());
        assertEquals(34, r.getImageFormat());
        assertEquals(256L, r.getUsage());
        PlatformApi.configureFourMaxImages(b);
        assertEquals(4, b.build().getMaxImages());
    }

    @Test
    public void platformCalls() {
        assertEquals(0L, PlatformApi.defaultResolveInfoFlags().getValue());
        var app = RuntimeEnvironment.getApplication();
        var v = new View(app);
        v.setAutoHandwritingEnabled(true);
        PlatformApi.disableAutoHandwriting(v);
        assertFalse(v.isAutoHandwritingEnabled());
        var s = new SurfaceControl.Builder().setHidden(true);
        PlatformApi.showSurface(s);
        // showSurface undoes setHidden(true), so no flags stay set.
        assertEquals(0, (int) getField(s, "mFlags"));
        PlatformApi.awaitFence(callStaticMethod(SyncFence.class, "createEmpty"));
        PlatformApi.noOp();
        // Opts the app in to OnBackInvokedCallback before the activity is built, so its dispatcher
        // passes registrations to the inner dispatcher read below.
        callInstanceMethod(app.getApplicationInfo(), "setEnableOnBackInvokedCallback", ClassParameter.from(boolean.class, true));
        var d = Robolectric.buildActivity(Activity.class).setup().get().getOnBackInvokedDispatcher();
        OnBackInvokedCallback cb = () -> {};
        PlatformApi.registerBackCallback(d, cb);
        assertSame(cb, callInstanceMethod(getField(d, "mActualDispatcher"), "getTopCallback"));
    }
}
