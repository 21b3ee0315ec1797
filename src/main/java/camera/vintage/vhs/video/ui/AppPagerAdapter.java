/*
 * Turns each AppPage into an AppGridFragment for a ViewPager. It keeps the caller's list itself,
 * so pages added to that list appear after notifyDataSetChanged.
 */
package camera.vintage.vhs.video.ui;

import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class AppPagerAdapter extends FragmentStatePagerAdapter {
    private List<AppPage> pages = new ArrayList<>();

    public AppPagerAdapter(FragmentManager fm, List<AppPage> pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        if (pages.size() > position) {
            return AppGridFragment.newInstance(pages.get(position).getApps());
        }
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // An object not found in pages yields POSITION_NONE, which makes the pager discard and
        // re-create that fragment on the next data change.
        int pos = pages.indexOf(object);
        return pos >= 0 ? pos : POSITION_NONE;
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
