/*
 * Shows a rating dialog with three choices and passes the user's pick to a RatingListener. The
 * dialog is built in the constructor, so show can be called right away. Tapping a choice only
 * calls the listener and leaves the dialog open, so the listener or its owner must call dismiss.
 * Closing it by back press or an outside touch is reported as onLater, the same as tapping the
 * later button.
 */
package camera.vintage.vhs.video.customview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import camera.vintage.vhs.video.R;
import camera.vintage.vhs.video.activity.MainActivity;

public class RatingDialog implements View.OnClickListener {
    private MainActivity activity;
    private AlertDialog dialog;
    private AlertDialog.Builder builder;
    private RatingListener listener;

    public RatingDialog(MainActivity activity) {
        this.activity = activity;
        buildDialog();
    }

    public void buildDialog() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_rating, null);
        builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The platform fires the cancel callback for back press or an outside touch but not for
        // dismiss(), so closing the dialog from code does not send an extra onLater.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                Log.d("DIALOG", "CANCEL");
                if (listener != null) {
                    listener.onLater();
                }
            }
        });

        TextViewBold tvLater = view.findViewById(R.id.tvLater);
        TextViewBold tvNo = view.findViewById(R.id.tvNo);
        TextViewBold tvRate = view.findViewById(R.id.tvRate);
        tvLater.setOnClickListener(this);
        tvNo.setOnClickListener(this);
        tvRate.setOnClickListener(this);
    }

    public void setListener(RatingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The id of the tapped view picks the callback. No branch dismisses the dialog, and with a
        // null listener a tap has no effect at all.
        switch (v.getId()) {
            case R.id.tvLater:
                if (listener != null) {
                    listener.onLater();
                }
                break;

            case R.id.tvNo:
                if (listener != null) {
                    listener.onNo();
                }
                break;

            case R.id.tvRate:
                if (listener != null) {
                    listener.onRate();
                }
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

    public interface RatingListener {
        void onLater();

        void onNo();

        void onRate();
    }
}
