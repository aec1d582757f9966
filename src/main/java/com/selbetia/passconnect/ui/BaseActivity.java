/*
 * Base activity for the app's screens. On create it darkens the status bar and attaches a retained
 * worker fragment. After creation it sets up the action bar and, when the layout has a drawer,
 * builds the navigation list from the build's app type and resource flags. Drawer taps are
 * deferred until the drawer finishes closing. onStart fetches favorites, passes and messages into
 * the shared MainApp when signed in and not yet cached. Listeners registered in onResume and
 * removed in onPause turn that data into badge counts and a latest-message preview.
 */
package com.selbetia.passconnect.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.api.PMConnection;
import com.selbetia.passconnect.api.PMConnectionListener;
import com.selbetia.passconnect.api.PMError;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerMessage;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.toolkit.utils.iM3VersionHelper;
import com.tsc.passconnect.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Provides common behavior for all activities */
public abstract class BaseActivity extends AppCompatActivity {

    // FIELDS ==================================================================================================================
    protected static final MainApp mainApp = MainApp.getInstance();
    /**
     * Built once at class load from the default locale's short date pattern. The year field is
     * stripped together with at most one non-word character on each side, so "M/d/yy" loses "/yy"
     * and becomes "M/d", and "dd.MM.yyyy" becomes "dd.MM". Used for message dates that are not
     * from today.
     */
    private static final DateFormat dateWithoutYearFormat = new SimpleDateFormat(
        ((SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT)).toLocalizedPattern().replaceAll("\\W?[Yy]+\\W?", ""),
        Locale.getDefault());
    /**
     * Short time format shown instead of the date when the latest message was created today.
     */
    private static final DateFormat timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);

    // Member Variables
    protected WorkerFragment workerFragment;

    // Nav Drawer
    DrawerLayout drawerLayout;
    /**
     * Stays null when the layout has no drawer. onConfigurationChanged and onOptionsItemSelected
     * check for that.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Null on screens without a drawer. The pass listener and ConnectionListener.notifyDataChanged
     * guard on it.
     */
    DrawerArrayAdapter drawerAdapter;
    /**
     * Item chosen in the drawer whose intent is started only once the drawer has fully closed.
     */
    DrawerItem pendingDrawerItem;
    /**
     * Kept so the pass listener can update its badge. Stays null for the LOYALTY app type, which
     * adds a different loyalty entry, and when loyalty is not enabled.
     */
    DrawerItem loyaltyItem;
    /**
     * Kept for the rewards badge. Null when the app type is COUPON and loyalty is disabled.
     */
    DrawerItem rewardsItem;
    /**
     * Kept for the favorites badge count. Null on screens without a drawer, which is what the
     * favorites listener checks.
     */
    DrawerItem favoritesItem;
    /**
     * Created on drawer screens even when the user is signed out. This lets the messages listener
     * insert it later.
     */
    DrawerItem messagesItem;
    /**
     * True while the drawer is at all visible. onPrepareOptionsMenu then hides every options item.
     */
    boolean menuHidden;
    /**
     * Created in onPostCreate, registered in onResume and unregistered in onPause.
     */
    private MainApp.OnConsumerPassesLoadedListener passesListener;
    private MainApp.OnFavoritesLoadedListener favoritesListener;
    private MainApp.OnMessagesLoadedListener messagesListener;

    // PROTECTED METHODS =======================================================================================================

    /** Initializes the WorkerFragment within the Activity */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass call must come first so the window and fragment manager are ready.
        super.onCreate(savedInstanceState);

        tintStatusBar();

        // Reuse a retained worker fragment if one already exists
        workerFragment = (WorkerFragment) getFragmentManager().findFragmentByTag("worker_fragment");
        // The worker fragment is added under a fixed tag, so a recreated activity finds the
        // existing instance instead of adding a second one.
        if (workerFragment == null) {
            workerFragment = WorkerFragment.newInstance();
            getFragmentManager().beginTransaction().add(workerFragment, "worker_fragment").commit();
        }
    }

    /** Updates the status bar color to a darker shade of the brand color */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void tintStatusBar() {
        // setStatusBarColor only exists from Lollipop; earlier devices keep the theme's status
        // bar.
        if (iM3VersionHelper.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            float[] hsv = new float[3];
            int statusBarColor = getResources().getColor(R.color.brand);
            Color.colorToHSV(statusBarColor, hsv);
            // Scales only the HSV value. A brand colour with value 1.0 ends at 0.65, with hue and
            // saturation unchanged.
            hsv[2] *= .65f; // decrease brightness
            statusBarColor = Color.HSVToColor(hsv);
            // The window must draw system bar backgrounds itself, or the colour set on the next
            // line is not shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(statusBarColor);
        }
    }

    /**
     * Drawer setup is done here rather than in onCreate because subclasses set their content view
     * in their own onCreate, after this class's onCreate has returned.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A null result means the subclass layout has no drawer. That selects the plain action bar
        // branch and leaves all drawer fields null.
        drawerLayout = (DrawerLayout) findViewById(R.id.layout_drawer);

        // Set up action bar
        ActionBar actionBar = getSupportActionBar();
        // Assumes the theme supplies a support action bar; a null bar would throw here.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);

        if (drawerLayout == null) {
            // Without a drawer the home icon is hidden. A home press still finishes the activity
            // in onOptionsItemSelected.
            actionBar.setDisplayShowHomeEnabled(false);
        } else {
            // Set up navigation drawer
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The two strings are the accessibility descriptions for the open and closed states.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_closed) {
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // Clears any selection left from an earlier opening, so only a tap made during
                    // this opening launches anything.
                    pendingDrawerItem = null;
                }

                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    // Starting the activity after the close animation avoids switching screens
                    // while the drawer is still sliding.
                    if (pendingDrawerItem != null) {
                        startActivity(pendingDrawerItem.intent);
                    }
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                    // isDrawerVisible is true for any partial slide. The flag flips, and the menu
                    // is rebuilt, only when visibility actually changes, not on every slide frame.
                    if (menuHidden != drawerLayout.isDrawerVisible(drawerView)) {
                        menuHidden = !menuHidden;
                        invalidateOptionsMenu();
                    }
                }
            };
            drawerLayout.setDrawerListener(drawerToggle);
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
            // A transparent scrim leaves the content under the open drawer undimmed.
            drawerLayout.setScrimColor(Color.TRANSPARENT);

            // Populate the navigation drawer
            drawerAdapter = new DrawerArrayAdapter(this);
            // Highlighted items get a grey background in getView. Signed-out users start without
            // this entry, and the messages listener inserts it at the top once messages load.
            messagesItem = new DrawerItem(this, R.drawable.menu_messages, getString(R.string.title_messages), MessagesActivity.class, true);
            if (PassMarketConsumerAPI.isAuthenticated()) {
                drawerAdapter.add(messagesItem);
            }
            drawerAdapter.add(new DrawerItem(this, R.drawable.menu_find, getString(R.string.title_find), SearchActivity.class));
            if (BuildConfig.appType == AppType.WALLET) {
                drawerAdapter.add(new DrawerItem(this, R.drawable.menu_wallet, getString(R.string.title_wallet), WalletListActivity.class));
            }
            // Example: the LOYALTY type gets LoyaltyActivity with no badge item, WALLET always
            // gets LoyaltyListActivity, and other types get it only when loyalty_enabled is set.
            if (BuildConfig.appType == AppType.LOYALTY) {
                drawerAdapter.add(new DrawerItem(this, R.drawable.menu_loyalty, getString(R.string.title_loyalty), LoyaltyActivity.class));
            } else if (BuildConfig.appType == AppType.WALLET || getResources().getBoolean(R.bool.loyalty_enabled)) {
                loyaltyItem = new DrawerItem(this, R.drawable.menu_loyalty, getString(R.string.title_loyalty), LoyaltyListActivity.class);
                drawerAdapter.add(loyaltyItem);
            }
            // Rewards appear for every app type except COUPON, and for COUPON only when
            // loyalty_enabled is set.
            if (BuildConfig.appType != AppType.COUPON || getResources().getBoolean(R.bool.loyalty_enabled)) {
                rewardsItem = new DrawerItem(this, R.drawable.menu_rewards, getString(R.string.title_rewards), RewardListActivity.class);
                drawerAdapter.add(rewardsItem);
            }
            if (getResources().getBoolean(R.bool.gift_enabled)) {
                drawerAdapter.add(new DrawerItem(this, R.drawable.menu_gift, getString(R.string.title_gift_cards), GiftListActivity.class));
            }
            favoritesItem = new DrawerItem(this, R.drawable.menu_favorites, getString(R.string.title_favorites), FavoritesActivity.class);
            drawerAdapter.add(favoritesItem);
            drawerAdapter.add(new DrawerItem(this, R.drawable.menu_profile, getString(R.string.title_profile), ProfileEditActivity.class));
            if (BuildConfig.appType == AppType.LOYALTY && getResources().getBoolean(R.bool.refer_enabled)) {
                drawerAdapter.add(new DrawerItem(this, R.drawable.menu_refer, getString(R.string.title_refer), ReferActivity.class));
            }
            // One market entry is added whenever any market area is configured. Its title is
            // pluralised by the count. It reopens SearchActivity with the center_of_market extra.
            // Having no activityClass, it is never bolded as the current screen.
            String[] marketAreaNames = getResources().getStringArray(R.array.market_area_names);
            if (marketAreaNames.length > 0) {
                Intent intent = new Intent(this, SearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("center_of_market", true);
                drawerAdapter.add(new DrawerItem(
                    R.drawable.menu_markets, getResources().getQuantityString(R.plurals.drawer_markets, marketAreaNames.length), intent));
            }
            // The three arrays are read in parallel by index. The URL array must be at least as
            // long as the titles. A missing icon yields 0, which hides the icon in getView.
            String[] navLinkTitles = getResources().getStringArray(R.array.nav_link_titles);
            String[] navLinkUrls = getResources().getStringArray(R.array.nav_link_urls);
            TypedArray navLinkIcons = getResources().obtainTypedArray(R.array.nav_link_icons);
            for (int i = 0; i < navLinkTitles.length; ++i) {
                drawerAdapter.add(new DrawerItem(navLinkIcons.getResourceId(i, 0), navLinkTitles[i], navLinkUrls[i]));
            }
            // A TypedArray must be recycled after use.
            navLinkIcons.recycle();
            if (BuildConfig.appType != AppType.WALLET) {
                drawerAdapter.add(new DrawerItem(this, R.drawable.menu_about, getString(R.string.title_about), AboutActivity.class));
            }
            drawerAdapter.add(new DrawerItem(this, R.drawable.menu_tutorial, getString(R.string.title_tutorial), TutorialActivity.class));

            // Consume touches on the footer so they don't reach views beneath the drawer
            ImageView footerView = (ImageView) findViewById(R.id.img_drawer_footer);
            // Returning true consumes every touch on the footer.
            footerView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            ListView drawerList = (ListView) findViewById(R.id.list_drawer);
            drawerList.setAdapter(drawerAdapter);
            drawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItemAtPosition goes through the overridden getItem, so the position is
                    // mapped past hidden items.
                    DrawerItem item = (DrawerItem) parent.getItemAtPosition(position);
                    // External links open immediately. Internal targets wait for onDrawerClosed.
                    // Tapping the current screen just closes the drawer without relaunching it.
                    if (item.external) {
                        startActivity(item.intent);
                    } else if (BaseActivity.this.getClass().equals(item.activityClass)) {
                        pendingDrawerItem = null;
                    } else {
                        pendingDrawerItem = item;
                    }
                    drawerLayout.closeDrawer(Gravity.START);
                }
            });

            // Matches the drawer indicator to the drawer's restored open or closed state.
            drawerToggle.syncState();
        }

        // Counts passes by template type. For example, LOYALTY, REWARD, LOYALTY and any other type
        // give a loyalty badge of 2 and a rewards badge of 1. Other types are ignored.
        passesListener = new MainApp.OnConsumerPassesLoadedListener() {
            @Override
            public void onConsumerPassesLoaded(PMConsumerPass[] consumerPasses) {
                if (drawerAdapter != null) {
                    int loyaltyCount = 0;
                    int rewardCount = 0;
                    for (PMConsumerPass pass : consumerPasses) {
                        if (pass.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
                            loyaltyCount++;
                        } else if (pass.getPassTemplateType() == PMTypes.PassType.REWARD) {
                            rewardCount++;
                        }
                    }
                    if (loyaltyItem != null) {
                        loyaltyItem.setBadgeCount(loyaltyCount);
                    }
                    if (rewardsItem != null) {
                        rewardsItem.setBadgeCount(rewardCount);
                    }
                    drawerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onConsumerPassesUnavailable() {
                // Unavailable passes are treated as an empty list, so both badges drop to zero and
                // are hidden.
                onConsumerPassesLoaded(new PMConsumerPass[0]);
            }
        };

        favoritesListener = new MainApp.OnFavoritesLoadedListener() {
            @Override
            public void onFavoritesLoaded(String[] favorites) {
                // Checking the item is enough, because it is only created together with the
                // adapter.
                if (favoritesItem != null) {
                    favoritesItem.setBadgeCount(favorites.length);
                    drawerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFavoritesUnavailable() {
                onFavoritesLoaded(new String[0]);
            }
        };

        messagesListener = new MainApp.OnMessagesLoadedListener() {
            @Override
            public void onMessagesLoaded(PMConsumerMessage[] messages) {
                if (messagesItem != null) {
                    // Puts the messages entry back at the top if it was left out, for example when
                    // the user signed in after this activity built its drawer.
                    if (drawerAdapter.getPosition(messagesItem) == -1) {
                        drawerAdapter.insert(messagesItem, 0);
                    }
                    int unreadMessages = 0;
                    for (PMConsumerMessage message : messages) {
                        // A message with no read date counts as unread.
                        if (message.getReadDateTime() == null) {
                            unreadMessages++;
                        }
                    }
                    messagesItem.setBadgeCount(unreadMessages);
                    if (messages.length > 0) {
                        // The first array element is used as the preview; no sorting is done here.
                        messagesItem.setLatestMessage(messages[0]);
                    } else {
                        messagesItem.setLatestMessage(null);
                    }
                    drawerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onMessagesUnavailable() {
                if (messagesItem != null) {
                    // The entry is removed only when signed out. A signed-in user whose messages
                    // failed to load keeps the entry with a zero badge and no preview.
                    if (!PassMarketConsumerAPI.isAuthenticated() && drawerAdapter.getPosition(messagesItem) != -1) {
                        drawerAdapter.removeItem(messagesItem);
                    }
                    messagesItem.setBadgeCount(0);
                    messagesItem.setLatestMessage(null);
                    drawerAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must see configuration changes to keep its indicator correct after rotation.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only drawer screens hide options items; menuHidden is toggled by onDrawerSlide.
        if (drawerLayout != null) {
            for (int i = 0; i < menu.size(); ++i) {
                menu.getItem(i).setVisible(!menuHidden);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // With a drawer, the toggle consumes home presses to open or close the drawer. Without
        // one, android.R.id.home finishes the activity.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            result = true;
        } else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    result = true;
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When signed in, each data set is fetched only if MainApp holds no copy. The agency id is
        // chosen by whether the API targets the production server or the stage server.
        if (PassMarketConsumerAPI.isAuthenticated()) {
            PassMarketConsumerAPI.Server server = PassMarketConsumerAPI.getServer();
            String agencyId;
            if (server == PassMarketConsumerAPI.Server.PRODUCTION) {
                agencyId = getString(R.string.agency_id_production);
            } else {
                agencyId = getString(R.string.agency_id_stage);
            }

            // A 401 or 403 resets the cache to null and other failures leave it unset, so the next
            // onStart tries again.
            if (mainApp.getFavorites() == null) {
                PassMarketConsumerAPI.getFavoriteAccountIds(agencyId, new ConnectionListener<String[]>() {
                    @Override
                    public void onCompleted(String[] favorites) {
                        storeFavorites(favorites);
                    }

                    @Override
                    protected void onAuthError() {
                        mainApp.setFavorites(null);
                        notifyDataChanged();
                    }

                    // Storing the result in MainApp and then refreshing the drawer.
                    public void storeFavorites(String[] favorites) {
                         mainApp.setFavorites(favorites);
                         notifyDataChanged();
                     }
                }).start();
            }

            if (mainApp.getConsumerPasses() == null) {
                PassMarketConsumerAPI.getPasses(agencyId, new ConnectionListener<PMConsumerPass[]>() {
                    @Override
                    public void onCompleted(PMConsumerPass[] consumerPasses) {
                        storePasses(consumerPasses);
                    }

                    @Override
                    protected void onAuthError() {
                        mainApp.setConsumerPasses(null);
                        notifyDataChanged();
                    }

                    public void storePasses(PMConsumerPass[] consumerPasses) {
                         mainApp.setConsumerPasses(consumerPasses);
                         notifyDataChanged();
                     }
                }).start();
            }

            if (mainApp.getMessages() == null) {
                PassMarketConsumerAPI.getMessages(agencyId, new ConnectionListener<PMConsumerMessage[]>() {
                    @Override
                    public void onCompleted(PMConsumerMessage[] consumerMessages) {
                        storeMessages(consumerMessages);
                    }

                    @Override
                    protected void onAuthError() {
                        mainApp.setMessages(null);
                        notifyDataChanged();
                    }

                    public void storeMessages(PMConsumerMessage[] consumerMessages) {
                         mainApp.setMessages(consumerMessages);
                         notifyDataChanged();
                     }
                }).start();
            }

        } else {
            // Signing out drops all cached account data, so a later sign-in fetches it afresh.
            mainApp.setFavorites(null);
            mainApp.setConsumerPasses(null);
            mainApp.setMessages(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are added in onResume and removed in onPause. This keeps the two balanced and
        // only updates badges of an activity in the foreground.
        mainApp.addConsumerPassesListener(passesListener);
        mainApp.addFavoritesListener(favoritesListener);
        mainApp.addMessagesListener(messagesListener);
        mainApp.loadFavoriteAccounts();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mainApp.removeConsumerPassesListener(passesListener);
        mainApp.removeFavoritesListener(favoritesListener);
        mainApp.removeMessagesListener(messagesListener);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press before the activity does.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    // Public Methods ==========================================================================================================
    // Getter - Navigation Drawer
    public DrawerLayout getDrawerLayout() { return drawerLayout; }

    // Protected Methods ==========================================================================================================
    protected void showToast(@StringRes int messageRes) {
        // The toasts use the MainApp instance as their context rather than the activity.
        showToast(messageRes, Toast.LENGTH_SHORT);
    }
    protected void showToast(@StringRes int messageRes, int duration) {
        Toast.makeText(MainApp.getInstance(), messageRes, duration).show();
    }
    protected void showToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }
    protected void showToast(String message, int duration) {
        Toast.makeText(MainApp.getInstance(), message, duration).show();
    }

    // Private Classes ==========================================================================================================
    private class DrawerArrayAdapter extends ArrayAdapter<DrawerItem> {

        /**
         * Items still held in the underlying list but left out of getCount and of the position
         * mapping in getVisibleItem.
         */
        private List<DrawerItem> hiddenItems;

        /**
         * Routes every position lookup, including ListView clicks, through the hidden-item
         * mapping.
         */
        @Override
        public DrawerItem getItem(int position) {
            return getVisibleItem(position);
        }

        /**
         * Makes any removal also drop the item from hiddenItems, so getCount stays consistent.
         */
        @Override
        public void remove(DrawerItem item) {
            removeItem(item);
        }

        /**
         * Caches the row's subviews in the row tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            public final ImageView iconView;
            public final TextView nameView;
            public final TextView countView;
            public final ViewGroup messageLayout;
            public final TextView messageView;
            public final TextView dateView;

            public ViewHolder(ImageView iconView, TextView nameView, TextView countView,
                              ViewGroup messageLayout, TextView messageView, TextView dateView) {
                this.iconView = iconView;
                this.nameView = nameView;
                this.countView = countView;
                this.messageLayout = messageLayout;
                this.messageView = messageView;
                this.dateView = dateView;
            }
        }

        public DrawerArrayAdapter(Context context) {
            // Passes 0 for the layout resource because getView inflates its own row layout.
            super(context, 0);
            hiddenItems = new ArrayList<>();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.common_drawer_list_item, parent, false);
                viewHolder = new ViewHolder(
                    (ImageView) convertView.findViewById(R.id.drawer_image_icon),
                    (TextView) convertView.findViewById(R.id.drawer_text_name),
                    (TextView) convertView.findViewById(R.id.drawer_text_count),
                    (ViewGroup) convertView.findViewById(R.id.drawer_layout_message),
                    (TextView) convertView.findViewById(R.id.drawer_text_message),
                    (TextView) convertView.findViewById(R.id.drawer_text_message_date));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            DrawerItem item = getVisibleItem(position);
            // Uses a light grey background (RGB 238, 238, 238) for highlighted items and white for
            // all others. Both branches set the colour, because a recycled row may keep the last
            // one.
            if (item.highlighted) {
                convertView.setBackgroundColor(Color.rgb(238, 238, 238));
            } else {
                convertView.setBackgroundColor(Color.WHITE);
            }
            // An icon resource of 0 hides the icon view entirely.
            if (item.iconRes == 0) {
                viewHolder.iconView.setVisibility(View.GONE);
            } else {
                viewHolder.iconView.setVisibility(View.VISIBLE);
                viewHolder.iconView.setImageResource(item.iconRes);
            }
            viewHolder.nameView.setText(item.title);
            // Badges show only for positive counts; zero or negative hides them.
            if (item.getBadgeCount() > 0) {
                viewHolder.countView.setText(String.valueOf(item.getBadgeCount()));
                viewHolder.countView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.countView.setVisibility(View.GONE);
            }

            int textColor;
            // The entry for the running activity gets the brand selected colour and bold text. The
            // icon is tinted with the same colour.
            if (BaseActivity.this.getClass().equals(item.activityClass)) {
                textColor = getResources().getColor(R.color.brand_menu_selected_item);
                viewHolder.nameView.setTypeface(viewHolder.nameView.getTypeface(), Typeface.BOLD);
            } else {
                textColor = getResources().getColor(R.color.text_dark);
                viewHolder.nameView.setTypeface(viewHolder.nameView.getTypeface(), Typeface.NORMAL);
            }
            viewHolder.iconView.setColorFilter(textColor);
            viewHolder.nameView.setTextColor(textColor);

            if (item.getLatestMessage() != null) {
                viewHolder.messageLayout.setVisibility(View.VISIBLE);
                viewHolder.messageView.setText(item.getLatestMessage().getMessageBody());
                // Messages from today show the time, older ones the date
                Calendar calendar = Calendar.getInstance();
                // Sets the calendar to midnight at the start of today. For example, a message from
                // 09:15 today shows its time, while one from yesterday at 22:00 shows a year-less
                // date.
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                if (item.getLatestMessage().getCreationDateTime().after(calendar.getTime())) {
                    viewHolder.dateView.setText(timeFormat.format(item.getLatestMessage().getCreationDateTime()));
                } else {
                    viewHolder.dateView.setText(dateWithoutYearFormat.format(item.getLatestMessage().getCreationDateTime()));
                }
            } else {
                viewHolder.messageLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // Visible count is the stored count minus the hidden ones; for example, 5 stored with
            // 1 hidden gives 4 rows.
            return super.getCount() - hiddenItems.size();
        }

        /** Maps a visible position to the underlying item, skipping hidden items */
        public DrawerItem getVisibleItem(int position) {
            // Trace: stored [A, H, B] with H hidden and position 1. i=0 counts A as visible (1).
            // i=1 skips H (skipped 1). i=2 counts B (2 > 1), which stops the loop. The method
            // returns the stored item at 1 + 1, which is B.
            int hiddenItemsSkipped = 0;
            int itemsVisible = 0;
            for (int i = 0; itemsVisible <= position; ++i) {
                if (hiddenItems.contains(super.getItem(i))) {
                    ++hiddenItemsSkipped;
                } else {
                    ++itemsVisible;
                }
            }

            return super.getItem(position + hiddenItemsSkipped);
        }

        /**
         * Removes the item from both the stored list and the hidden set.
         */
        public void removeItem(DrawerItem item) {
            super.remove(item);
            hiddenItems.remove(item);
        }
    }

    /**
     * One drawer row. The intent and target are fixed at construction. Badge count and preview
     * message change as data loads.
     */
    private static class DrawerItem {
        public final int iconRes;
        public final String title;
        public final Intent intent;
        public final Class<? extends Activity> activityClass;
        public final boolean external;
        public final boolean highlighted;
        private int badgeCount;
        private PMConsumerMessage latestMessage;

        /**
         * Internal entry for an activity, without highlight.
         */
        public DrawerItem(Context context, int iconRes, String title, Class<? extends Activity> activityClass) {
            this(context, iconRes, title, activityClass, false);
        }

        public DrawerItem(Context context, int iconRes, String title, Class<? extends Activity> activityClass, boolean highlighted) {
            this.iconRes = iconRes;
            this.title = title;
            // REORDER_TO_FRONT brings an existing instance of the target forward instead of
            // stacking a new one.
            this.intent = new Intent(context, activityClass);
            this.intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            this.activityClass = activityClass;
            this.external = false;
            this.highlighted = highlighted;
        }

        /**
         * External link opened with ACTION_VIEW. external is set, so the click handler starts it
         * right away instead of deferring it.
         */
        public DrawerItem(int iconRes, String title, String url) {
            this.iconRes = iconRes;
            this.title = title;
            this.intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            this.activityClass = null;
            this.external = true;
            this.highlighted = false;
        }

        /**
         * Entry with a ready-made intent. activityClass is null, so the entry is never treated as
         * the current screen.
         */
        public DrawerItem(int iconRes, String title, Intent intent) {
            this.iconRes = iconRes;
            this.title = title;
            this.intent = intent;
            this.activityClass = null;
            this.external = false;
            this.highlighted = false;
        }

        public int getBadgeCount() {
            return badgeCount;
        }

        public void setBadgeCount(int badgeCount) {
            this.badgeCount = badgeCount;
        }

        public PMConsumerMessage getLatestMessage() {
            return latestMessage;
        }

        public void setLatestMessage(PMConsumerMessage latestMessage) {
            this.latestMessage = latestMessage;
        }
    }

    /**
     * Base for the API callbacks in onStart. Start and cancel are ignored. Failures are reduced to
     * an auth check, and each subclass decides what an auth error clears.
     */
    private abstract class ConnectionListener<Model> implements PMConnectionListener<Model> {
        /**
         * Refreshes the drawer badges when this screen has a drawer, and does nothing otherwise.
         */
        protected void notifyDataChanged() {
            if (drawerAdapter != null) {
                drawerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onStarted(PMConnection<Model> connection) {

        }

        @Override
        public void onCanceled() {

        }

        @Override
        public void onFailed(PMError error) {
            // Assumes the error carries an HTTP response. Only 401 and 403 reach onAuthError, and
            // any other failure is ignored.
            HttpStatusCode statusCode = HttpStatusCode.getByStatusCode(error.getHttpResponse().getStatusCode());
            if (statusCode == HttpStatusCode.UNAUTHORIZED || statusCode == HttpStatusCode.FORBIDDEN) {
                onAuthError();
            }
        }

        /**
         * Called for 401 and 403 responses; implementations here reset their MainApp cache to
         * null.
         */
        protected abstract void onAuthError();
    }
}
