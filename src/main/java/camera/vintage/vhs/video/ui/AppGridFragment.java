/*
 * Shows one page of apps as a grid and opens the store listing for an app when its cell is tapped.
 * newInstance packs the page's list into the fragment arguments. onCreateView reads the list back
 * and waits until the RecyclerView has been laid out. It then sizes the cells from the view's
 * dimensions and attaches an AppAdapter with this fragment as listener.
 */
package camera.vintage.vhs.video.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import camera.vintage.vhs.video.R;

import java.util.ArrayList;
import java.util.List;

public class AppGridFragment extends Fragment implements AppAdapter.AppClickListener {
    private List<AppInfo> apps;

    public static AppGridFragment newInstance(List<AppInfo> apps) {
        AppGridFragment fragment = new AppGridFragment();
        Bundle bundle = new Bundle();
        // The cast needs an ArrayList; AppPage.getApps supplies one, since AppPage builds its list
        // as an ArrayList.
        bundle.putParcelableArrayList("list", (ArrayList<? extends Parcelable>) apps);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_pager, container, false);
        final RecyclerView recyclerView = view.findViewById(R.id.rvApps);
        final int columns = getActivity().getResources().getInteger(R.integer.num_col);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        recyclerView.setLayoutManager(layoutManager);
        apps = getArguments().getParcelableArrayList("list");
        // Posting delays the sizing until after layout, when getWidth and getHeight are no longer
        // zero. Each cell takes one column's share of the width and half the height, which gives
        // two rows. For example, a 1080 by 800 pixel view with 4 columns gives 270 by 400 pixel
        // cells.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                int availableWidth = recyclerView.getWidth();
                int availableHeight = recyclerView.getHeight();
                AppAdapter adapter = new AppAdapter(getActivity(), apps, availableWidth / columns, availableHeight / 2);
                adapter.setListener(AppGridFragment.this);
                recyclerView.setAdapter(adapter);
            }
        });
        return view;
    }

    @Override
    public void onAppClick(int position) {
        openStore(getActivity(), apps.get(position).getPackageName());
    }

    /**
     * Tries the store app's market scheme first; if no activity can handle it, the same package
     * details page is opened over https in whatever handles web links.
     */
    void openStore(Activity context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
