/*
 * List page for one menu. It keeps the attribution URL in its arguments so the URL survives
 * recreation. When the URL is non-empty, it adds a padded image footer loaded from it. Its list
 * adapter is supplied from outside.
 */
package com.selbetia.passconnect.ui;

import android.app.ListFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class MenuListFragment extends ListFragment {

    private String attributionUrl;

    public static MenuListFragment newInstance(String attributionUrl) {
        MenuListFragment fragment = new MenuListFragment();
        Bundle args = new Bundle();
        args.putString("attribution_url", attributionUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            attributionUrl = getArguments().getString("attribution_url");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A transparent selector keeps taps from highlighting rows.
        getListView().setSelector(android.R.color.transparent);

        if (!TextUtils.isEmpty(attributionUrl)) {
            ImageView imageView = new ImageView(getActivity());
            // 10 dp in pixels, so a density of 2.0 gives 20 px of padding on every side.
            int pad = (int) (10.f * getResources().getDisplayMetrics().density);
            imageView.setPadding(pad, pad, pad, pad);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Added after the list view exists; the null data means the footer has no item value.
            getListView().addFooterView(imageView, null, true);
            ImageLoader.getInstance().displayImage(attributionUrl, imageView);
        }
    }

}
