package com.selbetia.passconnect.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tsc.passconnect.R;

import java.util.ArrayList;
import java.util.List;

/**
 * SeparatedListAdapter is an implementation of <code>BaseAdapter</code> that allows multiple sections to be added to the list
 * each with its own header. For example, this can be used to display a list where items are in different categories with
 * a name to identify that category between items.
 *
 * This class is basically a composite adapter - a header adapter and an item adapter supply the rows, while this
 * class handles translating positions between the items and headers.
 */
public class SeparatedListAdapter<T> extends BaseAdapter {
    private final ArrayAdapter<Header> headerAdapter;
    private final ArrayAdapter<T> itemAdapter;
    /**
     * Each section's array is kept only for its length, to map positions. The item adapter holds
     * every item flattened in section order.
     */
    private final List<T[]> sections = new ArrayList<T[]>();
    private boolean notifyEnabled = true;

    /**
     * @param ctx
     * The context to use to inflate header views
     *
     * @param itemAdapter
     * The <code>ArrayAdapter</code> whose views will be used as the items in this list.
     */
    public SeparatedListAdapter(Context ctx, ArrayAdapter<T> itemAdapter) {
        this.itemAdapter = itemAdapter;
        // This adapter raises the change notifications itself, so the inner adapter must not
        // notify on each add.
        this.itemAdapter.setNotifyOnChange(false);

        headerAdapter = new HeaderArrayAdapter(ctx, R.layout.location_list_header, R.id.textView, R.id.imageView);
    }

    /**
     * Adds a section to this list.
     * @param header The header for the section
     * @param data The items in the section.
     */
    public void addSection(Header header, T[] data) {
        headerAdapter.add(header);
        sections.add(data);
        itemAdapter.addAll(data);

        // With notifications disabled, a caller can add several sections and refresh once with
        // notifyDataSetChanged, which turns them back on.
        if (notifyEnabled) {
            notifyDataSetChanged();
        }
    }

    /**
     * Clears all content from the list.
     */
    public void clearSections() {
        headerAdapter.clear();
        sections.clear();
        itemAdapter.clear();

        if (notifyEnabled) {
            notifyDataSetChanged();
        }
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public Object getItem(int position) {
        SectionPosition sectionPosition = new SectionPosition(position);
        return sectionPosition.isHeader() ? headerAdapter.getItem(sectionPosition.getSectionIndex()) : itemAdapter.getItem(sectionPosition.getItemIndex());
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // One row per header plus every item.
        return itemAdapter.getCount() + headerAdapter.getCount();
    }

    @Override
    public int getViewTypeCount() {
        // Header view types take the low numbers and item types follow them. getItemViewType must
        // shift item types by the header type count to match.
        return itemAdapter.getViewTypeCount() + headerAdapter.getViewTypeCount();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // an explicit refresh turns automatic notifications back on
        notifyEnabled = true;
    }

    @Override
    public int getItemViewType(int position) {
        int type;

        SectionPosition sectionPosition = new SectionPosition(position);
        if (sectionPosition.isHeader()) {
            type = headerAdapter.getItemViewType(sectionPosition.getSectionIndex());
        } else {
            // Example: with one header type, item type 0 becomes 1.
            type = headerAdapter.getViewTypeCount() + itemAdapter.getItemViewType(sectionPosition.getItemIndex());
        }

        return type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Headers are never enabled, so not every row can be clicked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        SectionPosition sectionPosition = new SectionPosition(position);
        return sectionPosition.isHeader() ? false : itemAdapter.isEnabled(sectionPosition.getItemIndex());
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        SectionPosition sectionPosition = new SectionPosition(position);
        return sectionPosition.isHeader() ?
                headerAdapter.getView(sectionPosition.getSectionIndex(), convertView, parent) :
                itemAdapter.getView(sectionPosition.getItemIndex(), convertView, parent);
    }

    /**
     * SectionPosition keeps track of an offset position in the list
     */
    public class SectionPosition {
        private final int position;
        private final int sectionIndex;
        private final int rowInSection;

        /**
         * @param position
         * The position to convert
         */
        public SectionPosition(int position) {
            // Walks the sections, taking off each one's items plus its header. Example: sections
            // of 2 and 3 items give rows H0, 1, 2, H1, 4, 5, 6. Position 4 passes section 0 (size
            // 3) and leaves 1 in section 1, so rowInSection is 0, an item.
            this.position = position;
            int sectionIndex = 0;
            for (T[] section : sections) {
                int size = section.length + 1;

                if (position < size) break;

                position -= size;
                ++sectionIndex;
            }

            this.sectionIndex = sectionIndex;
            // -1 means the position landed on the section's header.
            this.rowInSection = position - 1;
        }

        /**
         * @return Returns the index of the section containing the position.
         */
        public int getSectionIndex() {
            return sectionIndex;
        }

        /**
         * @return Returns the item index for this position in the inner adapter.
         */
        public int getItemIndex() {
            // Example: position 4 in section 1 gives 4 - 2 = 2, the third flattened item, which is
            // the first of section 1.
            return position - (sectionIndex + 1); // sectionIndex starts at zero so add 1 for the header above
        }

        /**
         * @return Returns true only if the position is a header.
         */
        public boolean isHeader() {
            return rowInSection < 0;
        }
   }

    /**
     * Adapter for the header rows that can also show an icon for each header.
     */
    public static class HeaderArrayAdapter extends ArrayAdapter<Header> {
        private int imageViewId = 0;

        public HeaderArrayAdapter(Context context, int resource, int textViewResourceId, int imageViewId) {
            super(context, resource, textViewResourceId);
            this.imageViewId = imageViewId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // An image view id of 0 turns off icon handling, and the row shows text only.
            if (imageViewId != 0) {
                Header header = getItem(position);
                // The holder is cached on the view the first time it is seen, so recycled views
                // skip the lookup.
                if (view.getTag() == null) {
                    view.setTag(new ViewHolder((ImageView)view.findViewById(imageViewId)));
                }
                ViewHolder holder = (ViewHolder) view.getTag();
                // The icon is always set first, which also clears a recycled row's image. A URL,
                // if present, then loads over it.
                holder.getImageView().setImageDrawable(header.getIcon());

                if (!TextUtils.isEmpty(header.getImageUrl())) {
                    ImageLoader.getInstance().displayImage(header.getImageUrl(), holder.getImageView());
                }
            }

            return view;
        }

        private class ViewHolder {
            ImageView imageView;

            public ViewHolder(ImageView imageView) {
                this.imageView = imageView;
            }

            public ImageView getImageView() {
                return imageView;
            }
        }

    }

    /**
     * A class to configure the headers for each section.
     */
    public static class Header {
        private String title = ""; // The title shown in the header
        private String imageUrl = null;
        private Drawable icon = null; // An icon shown in the header

        /**
         * @param headerTitle
         * The display name for a section of the list
         *
         * @param headerIcon
         * An icon to represent the section of the list
         *
         */
        public Header(String headerTitle, Drawable headerIcon, String imageUrl) {
            title = headerTitle;
            icon = headerIcon;
            this.imageUrl = imageUrl;
        }

        public String getTitle() {
            return title;
        }

        /**
         * @return Returns the icon
         */
        public Drawable getIcon() {
            return icon;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        @Override
        public String toString() {
            // ArrayAdapter fills the header's text view from toString, so this decides the shown
            // title.
            return getTitle();
        }

    }


}
