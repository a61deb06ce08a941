package activity.result;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import androidx.fragment.app.k0_2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultContractTest {
    final ResultContract pick = new ResultContract() {
        public Intent createIntent(k0_2 c, Object in) {
            return new Intent("pick").putExtra("q", (String) in);
        }

        public Object parseResult(Intent i, int code) {
            return code == Activity.RESULT_OK ? i.getStringExtra("q") : null;
        }
    };

    @Test
    public void contract() {
        var c = new k0_2();
        Intent i = pick.createIntent(c, "a");
        assertEquals("a", pick.parseResult(i, Activity.RESULT_OK));
        assertNull(pick.parseResult(i, Activity.RESULT_CANCELED));
        assertNull(pick.getSyncResult(c, "a"));
    }
}
