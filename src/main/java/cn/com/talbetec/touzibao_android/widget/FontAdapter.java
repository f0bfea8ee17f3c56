/*
 * Shows font sizes and then themes, read from string-array resources, as one list in which the
 * first entry of each array is a category header row, and keeps one checked row per section. The
 * shared mSelectedItems array holds absolute list positions: getView checks rows on the parent
 * ListView from it, setSelectedItem updates it and refreshes, and the font-size and theme
 * accessors convert between positions and zero-based option indexes by stepping over the headers.
 */
package cn.com.talbetec.touzibao_android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.talbetec.touzibao_android.activity.R;

public class FontAdapter extends BaseAdapter {

    private String[] mFontSizeArray;
    
    private String[] mThemeArray;
    
    private LayoutInflater mInflater;
    
    // [0] = selected font size position, [1] = selected theme position
    private int[] mSelectedItems;
    
    public FontAdapter(Context context, int[] selectedItems) {
        mFontSizeArray = context.getResources().getStringArray(R.array.font_size);
        mThemeArray = context.getResources().getStringArray(R.array.theme);
        mInflater = LayoutInflater.from(context);
        // A caller's array is kept rather than copied, so the setters below change it in place;
        // null falls back to positions 2 and 5.
        mSelectedItems = selectedItems == null ? new int[]{2, 5} : selectedItems;
    }
    
    @Override
    public int getCount() {
        return mFontSizeArray.length + mThemeArray.length;
    }

    @Override
    public String getItem(int position) {
        return position < mFontSizeArray.length ? mFontSizeArray[position] : 
                mThemeArray[position - mFontSizeArray.length];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    // The first entry of each array is a category header, marked with Integer.MIN_VALUE
    @Override
    public int getItemViewType(int position) {
        // Header positions return Integer.MIN_VALUE, which getView and setSelectedItem test for;
        // other rows get BaseAdapter's default type.
        return (position == mFontSizeArray.length || position == 0) ? 
                Integer.MIN_VALUE : super.getItemViewType(position);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String title = getItem(position);
        View view;
        if (getItemViewType(position) == Integer.MIN_VALUE) {
            view = mInflater.inflate(android.R.layout.preference_category, null);
            TextView tv = (TextView) view.findViewById(android.R.id.title);
            tv.setText(title);
        } else {
            view = mInflater.inflate(android.R.layout.select_dialog_singlechoice, null);
            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            tv.setText(title);
        }
        
        // The parent is assumed to be a ListView; multiple-choice mode lets both sections show a
        // checked row at once, and each row is unchecked first so only positions in mSelectedItems
        // stay checked.
        ListView parentView = (ListView) parent;
        parentView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        parentView.setItemChecked(position, false);
        for (int index : mSelectedItems) {
            if (position == index) {
                parentView.setItemChecked(position, true);
            }
        }
        return view;
    }
    
    public int[] getSelectedItems() {
        return mSelectedItems;
    }
    
    public void setSelectedItem(int position) {
        if (getItemViewType(position) != Integer.MIN_VALUE) {
            // With five font-size entries, position 3 fills slot 0 and position 7 fills slot 1;
            // positions past getCount change nothing but still trigger a refresh.
            if (position < mFontSizeArray.length) {
                mSelectedItems[0] = position;
            } else if (position < getCount()) {
                mSelectedItems[1] = position;
            }
            notifyDataSetChanged();
        }
    }
    
    // The -1 / +1 offsets skip the header entry of each section
    public int getSelectedFontSize() {
        // Position 3 gives font size 2, and setSelectedFontSize(2) stores 3 back.
        return mSelectedItems[0] - 1;
    }
    
    public int getSelectedTheme() {
        // With five font-size entries, theme position 7 gives 7 - 5 - 1 = 1.
        return mSelectedItems[1] - mFontSizeArray.length - 1;
    }
    
    public void setSelectedFontSize(int fontSize) {
        mSelectedItems[0] = fontSize + 1;
    }
    
    public void setSelectedTheme(int theme) {
        mSelectedItems[1] = mFontSizeArray.length + theme + 1;
    }

}
