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
        AppGridFragment viewHolder = (AppGridFragment) object;
        int pos = pages.indexOf(viewHolder);
        // -2 tells the pager the item is gone, so the page gets recreated
        return pos >= 0 ? pos : -2;
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
