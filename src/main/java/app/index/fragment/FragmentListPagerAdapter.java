package app.index.fragment;

import a.l.a.n;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

public class FragmentListPagerAdapter extends n {

    public List<Fragment> fragments;

    public FragmentListPagerAdapter(List<Fragment> fragments, FragmentManager fragmentManager) {
        super(fragmentManager, 1);
        this.fragments = fragments;
    }

    /**
     * A null or empty list yields zero pages.
     */
    @Override
    public int e() {
        return fragments != null && !fragments.isEmpty() ? fragments.size() : 0;
    }

    @Override
    public Fragment u(int i) {
        return fragments.get(i);
    }

    @Override
    public long v(int position) {
        // The id comes from the fragment's hash code, so it stays with the fragment object rather
        // than with its position.
        return fragments.get(position).hashCode();
    }

}
