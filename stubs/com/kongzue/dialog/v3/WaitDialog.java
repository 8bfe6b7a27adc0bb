// Stand-in for the Kongzue dialog library's wait dialog (README), over android.app.ProgressDialog.
package com.kongzue.dialog.v3;

import android.app.ProgressDialog;
import android.content.Context;

public class WaitDialog {

    private static ProgressDialog showing;

    public static void show(Context context, String message) {
        reset();
        showing = ProgressDialog.show(context, null, message);
    }

    /** Closes the wait dialog that is showing, if any. */
    public static void reset() {
        if (showing != null) showing.dismiss();
        showing = null;
    }
}
