/*
 * Backs the two-tab station pager. Each page is a StationsFragment whose list is filtered by its
 * source and a search text. The adapter keeps every page it instantiates in pages, so later search
 * refreshes and listener changes reach it. The tap listener is copied into each page when the page
 * is instantiated and again whenever it is replaced. A page remembers its last search, so a search
 * set before its view exists is applied when the view is created.
 */
package com.soldelia.baseradio.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.soldelia.baseradio.interfaces.OnStationPlayListener;

/**
 * The two pages of the station list: 0 shows every station ("all"), 1 the favourites ("favorite").
 */
public class StationsViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * A page's position is its index here, so getCount and pages both follow this array's length.
     */
    private static final String[] SOURCES = {"all", "favorite"};

    private final String[] tab_names;
    /**
     * Filled in instantiateItem, the one place that sees both newly made and reused fragments; an
     * entry stays null until its page is instantiated.
     */
    private final StationsFragment[] pages = new StationsFragment[SOURCES.length];
    private OnStationPlayListener listener;

    public StationsViewPagerAdapter(FragmentManager fm, String[] tab_names) {
        // With this behaviour only the visible page is resumed; the other page stays at most
        // started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tab_names = tab_names;
    }

    @Override
    public Fragment getItem(int position) {
        // Called only when the FragmentManager holds no fragment for the position; a fragment it
        // already holds is reused without passing through here.
        return StationsFragment.newInstance(SOURCES[position]);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        StationsFragment page = (StationsFragment) super.instantiateItem(container, position);
        // The listener is set here, not in newInstance, because a reused fragment never passes
        // through getItem and the listener is not kept in its arguments.
        page.listener = listener;
        pages[position] = page;
        return page;
    }

    @Override
    public int getCount() {
        return SOURCES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tab_names[position];
    }

    /**
     * Filters the list of that page by the search text ("" shows the whole page).
     */
    public void refresh_data(int position, String search) {
        // Before a page is instantiated there is nothing to refresh, and the search is dropped for
        // that page.
        if (pages[position] != null) {
            pages[position].refresh(search);
        }
    }

    /**
     * Row taps of every page, present and later ones, go to this listener.
     */
    public void setOnStationPlay(OnStationPlayListener listener) {
        this.listener = listener;
        // Pages already created get the new listener too; later ones get it in instantiateItem.
        for (StationsFragment page : pages) {
            if (page != null) page.listener = listener;
        }
    }

    /**
     * One page: a list of the stations of its source.
     */
    public static class StationsFragment extends Fragment {

        private String source;
        private String search = "";
        private StationListViewAdapter adapter;
        /**
         * Package-private so the adapter can assign it directly.
         */
        OnStationPlayListener listener;

        static StationsFragment newInstance(String source) {
            StationsFragment fragment = new StationsFragment();
            Bundle args = new Bundle();
            args.putString("source", source);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Read from the arguments so the source survives the fragment being recreated.
            source = getArguments().getString("source");
            adapter = new StationListViewAdapter(getContext());
            ListView list = new ListView(getContext());
            list.setAdapter(adapter);
            list.setOnItemClickListener((parent, view, position, id) -> {
                // The listener is read at tap time, so a listener set after the view was made
                // still receives the tap.
                if (listener != null) listener.onStationPlay(adapter.getItem(position));
            });
            // Applies the search stored by refresh while the adapter was still null.
            adapter.filter(search, source);
            return list;
        }

        void refresh(String search) {
            this.search = search;
            // The adapter is null until onCreateView runs; the search kept above is applied there.
            if (adapter != null) adapter.filter(search, source);
        }
    }
}
