// Stand-in for the system UI under Robolectric: sdk 35 has no quick-settings service, so
// TileService.startActivityAndCollapse(PendingIntent) would throw. This shadow starts the
// PendingIntent's activity, as the system UI does, and collapses nothing. Below API 34 it throws
// NoSuchMethodError, as a device without that overload does.
package systemui;

import android.app.PendingIntent;
import android.os.Build;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowQuickSettings extends ShadowTileService {
    @Implementation
    protected void startActivityAndCollapse(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            throw new NoSuchMethodError("startActivityAndCollapse(PendingIntent)");
        }
        pendingIntent.send();
    }
}
