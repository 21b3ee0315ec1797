/*
 * Shows captured media files as square thumbnails in a four-column grid and lets the user delete
 * one after confirming. onBindViewHolder loads each file with Glide and sets the video badge and
 * delete button from the item's type and selected flag. Taps and long presses report the adapter
 * position to a MediaActionListener. The delete button opens a ConfirmDialog, and confirming it
 * deletes the file, removes the item from the shared list and refreshes the grid.
 */
package camera.vintage.vhs.video.ui;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import camera.vintage.vhs.video.R;
import camera.vintage.vhs.video.activity.StartActivity;
import camera.vintage.vhs.video.customview.ConfirmDialog;
import camera.vintage.vhs.video.utils.MediaUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;
import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {
    private List<MediaItem> items;
    private int thumbSize;
    private Context context;
    private MediaActionListener listener;

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.grid_media_item, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        MediaItem item = items.get(position);
        // Cells fill the row width but use thumbSize as their height, and the image is capped at
        // thumbSize in both directions.
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                thumbSize);
        holder.itemView.setLayoutParams(params);
        holder.thumbImage.setMaxWidth(thumbSize);
        holder.thumbImage.setMaxHeight(thumbSize);

        // type 1000 is loaded from its path directly; 1001 is shown with the video icon
        if (item.getType() == 1000) {
            holder.videoIcon.setVisibility(View.INVISIBLE);
            Glide.with(context).load(item.getPath()).signature(new StringSignature(String.valueOf(StartActivity.currentVersionCode)))
                    .into(holder.thumbImage);
        } else {
            // Any type other than 1000 comes here: the path is wrapped in a file Uri, and a
            // one-tenth-size thumbnail is shown while the full frame loads.
            Uri fileUri = Uri.fromFile(new File(item.getPath()));
            holder.videoIcon.setVisibility(View.VISIBLE);
            Glide.with(context).load(fileUri).signature(new StringSignature(String.valueOf(StartActivity.currentVersionCode)))
                    .thumbnail(0.1f).into(holder.thumbImage);
        }

        // Visibility is set in both branches because holders are recycled and would otherwise keep
        // the badge or delete button of an earlier item. A selected video hides its badge so the
        // delete button stands alone.
        if (item.isSelected()) {
            if (item.getType() == 1001) {
                holder.videoIcon.setVisibility(View.INVISIBLE);
            }
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            if (item.getType() == 1001) {
                holder.videoIcon.setVisibility(View.VISIBLE);
            }
            holder.deleteButton.setVisibility(View.GONE);
        }
    }

    public MediaAdapter(Context context, List<MediaItem> items, int availableSize) {
        this.items = items;
        this.context = context;
        // Splits the width into four columns and subtracts five item margins. For example, 1080
        // pixels with a 10-pixel margin gives 270 - 50 = 220.
        thumbSize = availableSize / 4 - ((int) context.getResources().getDimension(R.dimen.margin_item_media) * 5);
    }

    /**
     * Only swaps the list reference; the caller must notify the adapter for the grid to redraw.
     */
    public void setItems(List<MediaItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class MediaViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout rootLayout;
        private ImageView thumbImage;
        private ImageView videoIcon;
        private ImageView deleteButton;

        public MediaViewHolder(View view) {
            super(view);
            rootLayout = view.findViewById(R.id.rlRootItem);
            thumbImage = view.findViewById(R.id.imgvMediaThumb);
            videoIcon = view.findViewById(R.id.imgvVideoThumb);
            deleteButton = view.findViewById(R.id.imgvDelete);
            deleteButton.setVisibility(View.GONE);
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
            rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The delete button is shown directly on this view; the next bind resets it
                    // from the item's selected flag.
                    deleteButton.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        listener.onItemLongClick(getAdapterPosition());
                    }
                    return false;
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ConfirmDialog dialog = new ConfirmDialog(context);
                    dialog.show();
                    dialog.setListener(new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirmed() {
                            // The position is checked against the current size before the file is
                            // deleted and the entry removed. The full refresh then rebinds every
                            // cell, so the remaining positions stay in step.
                            if (getAdapterPosition() < items.size()) {
                                MediaUtils.deleteFile(items.get(getAdapterPosition()).getPath());
                                // items is the list passed in or set through setItems, so whoever
                                // owns that list also sees the removal.
                                items.remove(getAdapterPosition());
                                notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onCancelled() {
                        }
                    });
                }
            });
        }
    }

    public void setListener(MediaActionListener listener) {
        this.listener = listener;
    }

    public interface MediaActionListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }
}
