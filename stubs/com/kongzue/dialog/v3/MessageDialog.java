// Stand-in for the Kongzue dialog library's message dialog (README), over android.app.AlertDialog.
// show(...) opens it on the main looper's next turn, so the setters chained after it still apply.
package com.kongzue.dialog.v3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.util.TextInfo;

public class MessageDialog extends BaseDialog {

    private final Context context;
    private String title;
    private String message;
    private String okText;
    private String cancelText;
    private boolean cancelable = true;
    private TextInfo messageTextInfo;
    private OnDialogButtonClickListener onOk;
    private OnDialogButtonClickListener onCancel;

    private MessageDialog(Context context) {
        this.context = context;
    }

    public static MessageDialog show(Context context, String title, String message, String okText) {
        MessageDialog dialog = new MessageDialog(context);
        dialog.title = title;
        dialog.message = message;
        dialog.okText = okText;
        new Handler(Looper.getMainLooper()).post(dialog::open);
        return dialog;
    }

    private void open() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(okText, (d, which) -> click(onOk, (AlertDialog) d, which));
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, (d, which) -> click(onCancel, (AlertDialog) d, which));
        }
        AlertDialog dialog = builder.show();
        TextView messageView = dialog.findViewById(android.R.id.message);
        // Only the colour and the gravity from TextInfo are applied to the message text; nothing
        // else about its style is.
        if (messageTextInfo != null && messageTextInfo.fontColor != null) messageView.setTextColor(messageTextInfo.fontColor);
        if (messageTextInfo != null && messageTextInfo.gravity != null) messageView.setGravity(messageTextInfo.gravity);
    }

    private void click(OnDialogButtonClickListener listener, AlertDialog dialog, int which) {
        // The boolean returned by the listener is ignored, and the AlertDialog always closes after
        // a click, whereas in the library returning true keeps the dialog open.
        if (listener != null) listener.onClick(this, dialog.getButton(which));
    }

    public MessageDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public MessageDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public MessageDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public MessageDialog setMessageTextInfo(TextInfo messageTextInfo) {
        this.messageTextInfo = messageTextInfo;
        return this;
    }

    public MessageDialog setOkButton(String okText, OnDialogButtonClickListener onOk) {
        this.okText = okText;
        this.onOk = onOk;
        return this;
    }

    public MessageDialog setCancelButton(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public MessageDialog setOnCancelButtonClickListener(OnDialogButtonClickListener onCancel) {
        this.onCancel = onCancel;
        return this;
    }
}
