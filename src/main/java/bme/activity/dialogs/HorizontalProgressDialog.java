/*
 * Progress dialog that always shows a horizontal bar, because it sets that style before
 * `ProgressDialog.onCreate` builds its layout.
 */
package bme.activity.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

public class HorizontalProgressDialog extends ProgressDialog {
    public HorizontalProgressDialog(Context context) {
        super(context);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        super.onCreate(savedInstanceState);
    }
}
