// Stand-in for the Kongzue dialog library's tip (README): closes the wait dialog and shows the
// text as a Toast.
package com.kongzue.dialog.v3;

import android.content.Context;
import android.widget.Toast;

public class TipDialog {

    public enum TYPE {SUCCESS, WARNING, ERROR}

    public static void show(Context context, String message, TYPE type) {
        WaitDialog.reset();
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
