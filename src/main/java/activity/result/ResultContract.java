/*
 * Abstract contract that builds an Intent from a context and an input, parses an Intent and result
 * code back into an object, and by default offers no synchronous result.
 */
package activity.result;

import android.content.Intent;

import androidx.fragment.app.k0_2;
import androidx.lifecycle.d0_2;

public abstract class ResultContract {

    public abstract Intent createIntent(k0_2 context, Object input);

    public d0_2 getSyncResult(k0_2 context, Object input) {
        return null;
    }

    public abstract Object parseResult(Intent intent, int resultCode);
}
