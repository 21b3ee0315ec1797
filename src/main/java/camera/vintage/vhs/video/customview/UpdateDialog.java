/*
 * Builds the dialog once, in the constructor, from the dialog_update layout, and routes clicks on
 * both of its buttons to one onClick, which tells them apart by view id. show only displays the
 * dialog already built.
 */
package camera.vintage.vhs.video.customview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import camera.vintage.vhs.video.R;

/**
 * Tells that a newer version is on the store. Update opens the app's store page, Later only
 * dismisses.
 */
public class UpdateDialog implements View.OnClickListener {
    private Context context;
    private AlertDialog dialog;

    public UpdateDialog(Context context) {
        this.context = context;
        buildDialog();
    }

    /**
     * Calling this again inflates a fresh view and replaces dialog, so the listeners then belong
     * to the new view.
     */
    public void buildDialog() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_update, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Clears the window's default background so only what the inflated layout draws is
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.findViewById(R.id.tvUpdate).setOnClickListener(this);
        view.findViewById(R.id.tvUpdateLater).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvUpdate) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Needed because context may not be an Activity, and starting an activity from another
            // context requires a new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            context.startActivity(i);
        }
        // Reached for both buttons, so Update also closes the dialog after opening the store page.
        dialog.dismiss();
    }

    /**
     * The app shows this dialog for one reason, 1: a newer version on the store.
     */
    public void show(int reason) {
        dialog.show();
    }
}
