package bme.utils.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import biz.velrilix.budgetlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BZStringResourceTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void knownReferencesAreReplacedAndUnknownOnesKept() {
        String text = BZStringResource.replaceResourceStrings(mContext,
                "Open @string/bz_object, not @string/no_such_string_xyz.");
        assertEquals("Open " + mContext.getString(R.string.bz_object) + ", not @string/no_such_string_xyz.", text);
    }
}
