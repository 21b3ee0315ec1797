/*
 * Shows a confirm-delete dialog with two buttons and reports which one was tapped. The constructor
 * builds the dialog at once, so show and dismiss can be called right after construction.
 * setListener can come before or after show, because onClick reads the listener field at tap time.
 * Tapping either button calls the listener, if one is set, and then closes the dialog. Closing it
 * by back press or an outside touch gives no callback, since no cancel listener is registered.
 */
package camera.vintage.vhs.video.customview;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import camera.vintage.vhs.video.R;

public class ConfirmDialog implements View.OnClickListener {
    private Context context;
    private AlertDialog dialog;
    private AlertDialog.Builder builder;
    private ConfirmListener listener;

    public ConfirmDialog(Context context) {
        this.context = context;
        buildDialog();
    }

    public void buildDialog() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_comfirm_delete, null);
        builder = new AlertDialog.Builder(context);
        builder.setView(view);
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextViewBold tvCancel = view.findViewById(R.id.tvCancel);
        TextViewBold tvOK = view.findViewById(R.id.tvOk);
        tvCancel.setOnClickListener(this);
        tvOK.setOnClickListener(this);
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this handler, so the view id picks the callback. Any other id does
        // nothing.
        switch (v.getId()) {
            case R.id.tvCancel:
                if (listener != null) {
                    listener.onCancelled();
                }
                dismiss();
                break;

            case R.id.tvOk:
                if (listener != null) {
                    listener.onConfirmed();
                }
                dismiss();
                break;
        }
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public interface ConfirmListener {
        void onCancelled();

        void onConfirmed();
    }
}
