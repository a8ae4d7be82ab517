// Stand-in for the material dialog library: a thin wrapper over the platform AlertDialog.
package me.drakeet.materialdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class MaterialDialog {

    private final Context context;
    private final AlertDialog dialog;

    public MaterialDialog(Context context) {
        this.context = context;
        this.dialog = new AlertDialog.Builder(context).create();
    }

    public MaterialDialog setTitle(CharSequence title) {
        dialog.setTitle(title);
        return this;
    }

    public MaterialDialog setMessage(CharSequence message) {
        dialog.setMessage(message);
        return this;
    }

    public MaterialDialog setMessage(int resId) {
        dialog.setMessage(context.getText(resId));
        return this;
    }

    public MaterialDialog setPositiveButton(CharSequence text, View.OnClickListener listener) {
        setButton(AlertDialog.BUTTON_POSITIVE, text, listener);
        return this;
    }

    public MaterialDialog setNegativeButton(CharSequence text, View.OnClickListener listener) {
        setButton(AlertDialog.BUTTON_NEGATIVE, text, listener);
        return this;
    }

    public MaterialDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public MaterialDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    // Passes the clicked button view on to the caller's View.OnClickListener.
    private void setButton(int which, CharSequence text, final View.OnClickListener listener) {
        // Buttons set through the platform dialog close it after the listener runs, unlike the
        // library's own buttons, which leave closing to the caller's listener.
        dialog.setButton(which, text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int w) {
                if (listener != null) {
                    listener.onClick(dialog.getButton(w));
                }
            }
        });
    }
}
