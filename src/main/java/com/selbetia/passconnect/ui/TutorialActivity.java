package com.selbetia.passconnect.ui;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.selbetia.passconnect.utils.PrefHelper;
import com.tsc.passconnect.R;

/**
 * Pages through the images of R.array.tutorial_screen_images. When done it marks
 * "tutorial_shown"; after the first launch it goes on to the landing page (through
 * LaunchActivity), otherwise it returns to the screen whose drawer opened it.
 */
public class TutorialActivity extends BaseActivity {

    private int[] images;
    private ViewPager pager;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);
        setTitle(R.string.title_tutorial);

        TypedArray screens = getResources().obtainTypedArray(R.array.tutorial_screen_images);
        images = new int[screens.length()];
        for (int i = 0; i < images.length; i++) {
            images[i] = screens.getResourceId(i, 0);
        }
        screens.recycle();

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButton();
            }
        });

        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager.getCurrentItem() < images.length - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                } else {
                    finishTutorial();
                }
            }
        });
        updateButton();
    }

    /** "Next" until the last page, then "Done" */
    private void updateButton() {
        nextButton.setText(pager.getCurrentItem() < images.length - 1 ? R.string.tutorial_next : R.string.tutorial_done);
    }

    /** Marks the tutorial as shown; the first time, the launch goes on to the landing page */
    private void finishTutorial() {
        boolean firstLaunch = !PrefHelper.getBoolean("tutorial_shown", false);
        PrefHelper.putBoolean("tutorial_shown", true);
        if (firstLaunch) {
            startActivity(new Intent(this, LaunchActivity.class));
        }
        finish();
    }

    /** One full-screen image per tutorial page */
    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(TutorialActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageResource(images[position]);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
