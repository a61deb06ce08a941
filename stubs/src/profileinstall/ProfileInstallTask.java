// Part of the profile installer stand-in: writing an ART profile is the device runtime's work,
// so this task does nothing when it runs.
package profileinstall;

import android.content.Context;

public final class ProfileInstallTask implements Runnable {
    public ProfileInstallTask(Context context, int kind) {
    }

    @Override
    public void run() {
    }
}
