/*
 * Shows a paged grid of other apps fetched as a remote JSON list, with a close button that removes
 * the panel. onCreateView gives the pager an empty page list and starts AppsLoadTask. The task
 * parses each entry off the main thread and publishes it, so it is appended to apps on the main
 * thread. When the task finishes, populatePages splits apps into pages sized by the column count
 * and refreshes the pager. onDestroy cancels a task that is still running.
 */
package camera.vintage.vhs.video.ui;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import camera.vintage.vhs.video.R;
import camera.vintage.vhs.video.utils.MediaUtils;

import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreAppsFragment extends Fragment implements View.OnClickListener {
    private android.support.v7.app.AppCompatActivity activity;
    private List<AppInfo> apps;
    private List<AppPage> pages;
    private AppPagerAdapter pagerAdapter;
    private AppsLoadTask loadTask;

    public static MoreAppsFragment newInstance() {
        return new MoreAppsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs the host to be an AppCompatActivity; its support FragmentManager backs
        // the pager and the close action.
        activity = (android.support.v7.app.AppCompatActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_apps, container, false);
        final View closeButton = view.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);
        final ViewGroup layoutApps = view.findViewById(R.id.layoutApps);
        // Posted so the button has been measured first; before layout, getWidth returns zero and
        // there would be no inset.
        closeButton.post(new Runnable() {
            @Override
            public void run() {
                // inset the apps panel by half the close button's width
                int margin = closeButton.getWidth() / 2;
                ((ConstraintLayout.LayoutParams) layoutApps.getLayoutParams()).setMargins(margin, margin, margin, margin);
            }
        });

        ViewPager viewPager = view.findViewById(R.id.vpApps);
        // pages is the same list the pager adapter holds, so populatePages only has to add to it
        // and notify.
        pages = new ArrayList<>();
        pagerAdapter = new AppPagerAdapter(activity.getSupportFragmentManager(), pages);
        viewPager.setAdapter(pagerAdapter);
        CirclePageIndicator indicator = view.findViewById(R.id.vpIndicator);
        indicator.setStrokeColor(Color.TRANSPARENT);
        indicator.setFillColor(Color.parseColor("#963d2b"));
        indicator.setPageColor(Color.parseColor("#29110d"));
        indicator.setRadius(10);
        indicator.setViewPager(viewPager, 0);

        loadTask = new AppsLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://ads.appmaker.example/api/ads/v1/GetAllActiveForMoreApps");
        return view;
    }

    private void populatePages() {
        int numCol = getResources().getInteger(R.integer.num_col);
        // Each page has two rows, so it holds twice the column count, and the page count is apps
        // divided by that, rounded up. For example, 4 columns and 19 apps give 8 per page and 3
        // pages, the last holding apps 16 to 18. An empty list gives no pages.
        int itemsPerPage = numCol * 2;
        int numPage = apps.size() / itemsPerPage;
        if (apps.size() % itemsPerPage > 0) {
            numPage++;
        }
        for (int i = 1; i <= numPage; i++) {
            AppPage page = new AppPage();
            page.setPageNumber(i);
            List<AppInfo> temp = new ArrayList<>();
            for (int j = (i - 1) * itemsPerPage; j < i * itemsPerPage; j++) {
                // The bound check keeps the last, partly filled page from reading past the end of
                // apps.
                if (j < apps.size()) {
                    temp.add(apps.get(j));
                }
            }
            page.addApps(temp);
            pages.add(page);
        }
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnClose) {
            FragmentManager manager = activity.getSupportFragmentManager();
            // The removal is committed after the back-stack pop, with fade animations for the
            // exit.
            manager.popBackStack();
            manager.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).remove(this).commit();
        }
    }

    private class AppsLoadTask extends AsyncTask<String, AppInfo, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the fetch, so apps is empty and non-null when
            // progress updates start to arrive.
            if (apps == null) {
                apps = new ArrayList<>();
            } else {
                apps.clear();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            String link = params[0];
            HttpURLConnection connection = null;
            try {
                URL url = new URL(link);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
                InputStream is = connection.getInputStream();
                String response = MediaUtils.readStream(is);
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0, l = jsonArray.length(); i < l; i++) {
                        // Checked for each entry, so a cancel from onDestroy stops the parsing
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        JSONObject jsonApp = jsonArray.getJSONObject(i);
                        AppInfo app = new AppInfo();
                        // getString throws JSONException when a key is missing, which ends the
                        // loop; apps already published stay in the list.
                        app.setName(jsonApp.getString("Name"));
                        app.setIcon(jsonApp.getString("Icon"));
                        app.setDescription(jsonApp.getString("Description"));
                        app.setPackageName(jsonApp.getString("Package"));
                        // Entries for this app's own package are skipped.
                        if (!app.getPackageName().equals(activity.getPackageName())) {
                            publishProgress(app);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // The one-second pause runs even after a failure, and onPostExecute then paginates
            // whatever arrived, possibly nothing.
            SystemClock.sleep(1000);
            return null;
        }

        @Override
        protected void onProgressUpdate(AppInfo... values) {
            super.onProgressUpdate(values);
            if (apps != null) {
                // Each publishProgress call carries one app, so only values[0] is read.
                apps.add(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // AsyncTask skips onPostExecute for a cancelled task, so pages are built only after a
            // run that completed.
            populatePages();
        }
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }
}
