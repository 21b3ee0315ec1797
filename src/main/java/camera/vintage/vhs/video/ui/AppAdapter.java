/*
 * Binds a list of AppInfo entries to fixed-size grid cells, and each cell shows an icon loaded by
 * Glide and the app's name. The cell width and height come from the constructor, so every cell
 * gets the same size whatever its content. A tap on a cell's root view reports the holder's
 * adapter position to the AppClickListener given through setListener. The hosting grid fragment
 * uses that position to look up the app.
 */
package camera.vintage.vhs.video.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import camera.vintage.vhs.video.R;
import camera.vintage.vhs.video.activity.StartActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.util.List;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> {
    private List<AppInfo> apps;
    private int itemWidth;
    private int itemHeight;
    private Context context;
    private AppClickListener listener;

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_app, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        AppInfo item = apps.get(position);
        // The layout params are replaced on every bind, so recycled views also take the size
        // passed to the constructor, centered in their slot.
        TableRow.LayoutParams params = new TableRow.LayoutParams(itemWidth, itemHeight);
        params.gravity = Gravity.CENTER;
        holder.itemView.setLayoutParams(params);
        // The signature ties Glide's cache key to StartActivity.currentVersionCode, so cached
        // icons are reused only while that code stays the same.
        Glide.with(context).load(item.getIcon()).signature(new StringSignature(String.valueOf(StartActivity.currentVersionCode)))
                .into(holder.iconImage);
        holder.nameText.setText(item.getName());
    }

    public AppAdapter(Context context, List<AppInfo> apps, int itemWidth, int itemHeight) {
        this.apps = apps;
        this.context = context;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup rootView;
        private ImageView iconImage;
        private TextView nameText;

        public AppViewHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.rlItemRoot);
            iconImage = view.findViewById(R.id.imgvIcon);
            nameText = view.findViewById(R.id.tvNameApp);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, so one set after the holder was created
                    // still gets clicks; with none set, the tap is ignored.
                    if (listener != null) {
                        listener.onAppClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    public void setListener(AppClickListener listener) {
        this.listener = listener;
    }

    public interface AppClickListener {
        void onAppClick(int position);
    }
}
