/*
 * Shows one or more PMMenu objects as swipeable pages, each titled in a tab strip by the menu's
 * name. The menus arrive as the "menus" parcelable array extra, and an optional attribution URL is
 * passed to every page. Each page is a MenuListFragment whose list flattens sections and
 * subsections into header strings, each followed by its PMMenuItem rows. MenuArrayAdapter draws
 * these two row kinds with separate layouts. The pager adapter fills the rows itself, because the
 * fragment keeps its adapter only in memory.
 */
package com.selbetia.passconnect.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selbetia.passconnect.api.domainobjects.PMMenu;
import com.selbetia.passconnect.api.domainobjects.PMMenuItem;
import com.selbetia.passconnect.api.domainobjects.PMMenuSection;
import com.selbetia.passconnect.api.domainobjects.PMMenuSubsection;
import com.tsc.passconnect.R;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

public class MenuActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a menus extra the activity closes before any layout is set.
        Parcelable[] parcels = getIntent().getParcelableArrayExtra("menus");
        if (parcels == null) {
            finish();
            return;
        }

        // The extra comes back as Parcelable[], and copyOf into a PMMenu[] gives the typed array
        // the pager needs. An element that is not a PMMenu would raise ArrayStoreException here.
        PMMenu[] menus = Arrays.copyOf(parcels, parcels.length, PMMenu[].class);
        // May be null; MenuListFragment adds no footer when it is empty.
        String attributionUrl = getIntent().getStringExtra("attribution_url");

        setContentView(R.layout.menu_activity);

        setTitle(R.string.title_menu);

        ((PagerTabStrip) findViewById(R.id.pager_tab_strip)).setTabIndicatorColorResource(R.color.brand);
        MenuPagerAdapter adapter = new MenuPagerAdapter(this, menus, attributionUrl);
        ((ViewPager) findViewById(R.id.view_pager)).setAdapter(adapter);
    }

    /**
     * One page per menu, in array order; page titles come from the menu names.
     */
    private static class MenuPagerAdapter extends FragmentPagerAdapter {
        private Context context;
        private PMMenu[] menus;
        private String attributionUrl;

        public MenuPagerAdapter(Activity activity, PMMenu[] menus, String attributionUrl) {
            super(activity.getFragmentManager());

            this.context = activity;
            this.menus = menus;
            this.attributionUrl = attributionUrl;
        }

        @Override
        public Fragment getItem(int position) {
            // Rows are built fresh on each call. Section "Lunch" with subsection "Sandwiches"
            // gives the header "Lunch - Sandwiches", and an empty subsection name gives just
            // "Lunch". A section with no subsections adds no rows at all.
            PMMenu menu = menus[position];

            MenuArrayAdapter adapter = new MenuArrayAdapter(context);
            for (PMMenuSection section : menu.getSections()) {
                for (PMMenuSubsection subsection : section.getSubsections()) {
                    String title = section.getName();
                    if (!TextUtils.isEmpty(subsection.getName())) {
                        title += " - " + subsection.getName();
                    }
                    adapter.add(title);

                    for (PMMenuItem item : subsection.getContents()) {
                        adapter.add(item);
                    }
                }
            }

            // The URL travels in the fragment arguments and survives recreation, but the list
            // adapter is set directly and is not saved, which is why instantiateItem refills it.
            MenuListFragment fragment = MenuListFragment.newInstance(attributionUrl);
            fragment.setListAdapter(adapter);
            return fragment;
        }

        /**
         * A page restored after rotation or process death was not made by getItem, so it takes the
         * rows of a fresh one.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MenuListFragment fragment = (MenuListFragment) super.instantiateItem(container, position);
            if (fragment.getListAdapter() == null) {
                // A throwaway fragment is built only to take its adapter.
                fragment.setListAdapter(((MenuListFragment) getItem(position)).getListAdapter());
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return menus.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return menus[position].getName();
        }
    }

    /**
     * Holds mixed rows: String headers as view type 0 and PMMenuItem rows as type 1. With two view
     * types the ListView hands getView a convertView of the same type only, so the casts and the
     * holder lookup match the layout.
     */
    private static class MenuArrayAdapter extends ArrayAdapter<Object> {
        private static class ViewHolder {
            public final TextView titleView;
            public final TextView priceView;
            public final TextView descriptionView;

            public ViewHolder(TextView titleView, TextView priceView, TextView descriptionView) {
                this.titleView = titleView;
                this.priceView = priceView;
                this.descriptionView = descriptionView;
            }
        }

        /**
         * Static, so every adapter shares one formatter, fixed to the default locale at the time
         * the class loaded.
         */
        private static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());

        public MenuArrayAdapter(Context context) {
            // Resource id 0 because getView inflates its own layouts and never uses the base row
            // view.
            super(context, 0);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            if (item instanceof PMMenuItem) {
                return 1;
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            Object item = getItem(position);

            switch (getItemViewType(position)) {
                case 0:
                    if (convertView == null) {
                        view = LayoutInflater.from(getContext()).inflate(R.layout.menu_list_header, parent, false);
                    } else {
                        view = convertView;
                    }

                    ((TextView) view).setText((String) item);
                    break;
                case 1:
                    ViewHolder viewHolder;
                    if (convertView == null) {
                        view = LayoutInflater.from(getContext()).inflate(R.layout.menu_list_item, parent, false);

                        viewHolder = new ViewHolder((TextView) view.findViewById(R.id.text_title),
                                (TextView) view.findViewById(R.id.text_price), (TextView) view.findViewById(R.id.text_description));

                        view.setTag(viewHolder);
                    } else {
                        view = convertView;
                        // A recycled item row keeps its holder in the tag set when it was first
                        // inflated.
                        viewHolder = (ViewHolder) convertView.getTag();
                    }

                    PMMenuItem menuItem = (PMMenuItem) item;

                    // Visibility is set in both branches because recycled rows may carry state
                    // from an earlier item.
                    if (!TextUtils.isEmpty(menuItem.getName())) {
                        viewHolder.titleView.setVisibility(View.VISIBLE);
                        viewHolder.titleView.setText(menuItem.getName());
                    } else {
                        viewHolder.titleView.setVisibility(View.GONE);
                    }

                    // Null or zero prices clear the field, so 0.00 shows nothing while 4.5 shows
                    // as currency, for example "$4.50" in en_US.
                    if (menuItem.getPrice() == null || menuItem.getPrice().signum() == 0) {
                        viewHolder.priceView.setText(null);
                    } else {
                        viewHolder.priceView.setText(currencyFormat.format(menuItem.getPrice()));
                    }

                    String description;
                    // Items show their description in italics, while other entries show their text
                    // in a normal face. The typeface is reset each time because rows are reused.
                    if (menuItem.isItem()) {
                        description = menuItem.getDescription();
                        viewHolder.descriptionView.setTypeface(null, Typeface.ITALIC);
                    } else {
                        description = menuItem.getText();
                        viewHolder.descriptionView.setTypeface(null, Typeface.NORMAL);
                    }

                    if (!TextUtils.isEmpty(description)) {
                        viewHolder.descriptionView.setVisibility(View.VISIBLE);
                        viewHolder.descriptionView.setText(description);
                    } else {
                        viewHolder.descriptionView.setVisibility(View.GONE);
                    }

                    break;
            }

            return view;
        }
    }

}
