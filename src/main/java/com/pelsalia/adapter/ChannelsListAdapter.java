/*
 * Supplies a list view with channel rows, each a map read by its "name" and "url" entries, and
 * narrows them by a typed query. The full list stays in channelsArraylist, while rows are drawn
 * from the static filteredArraylist. The constructor points filteredArraylist at that same list,
 * and ChannelFilter later replaces it with each result. After every filter pass, the count text in
 * DisplayChannelsActivity is updated and the list redraws, so that activity's static counter view
 * must exist before filtering runs.
 */
package com.pelsalia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsalia.newsbrowzeus.DisplayChannelsActivity;
import com.pelsalia.newsbrowzeus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Pattern;

public class ChannelsListAdapter extends BaseAdapter implements Filterable {

    Context context;
    private ArrayList<HashMap<String, String>> channelsArraylist = new ArrayList<HashMap<String, String>>();
    /**
     * Static, so it is shared by every adapter instance; whichever constructor or filter result
     * ran last decides what all of them show.
     */
    public static ArrayList<HashMap<String, String>> filteredArraylist = new ArrayList<>();
    ChannelFilter channelFilter;
    LayoutInflater mInflater;

    public ChannelsListAdapter(Context context, ArrayList<HashMap<String, String>> channelsArraylist) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.channelsArraylist = channelsArraylist;
        filteredArraylist = channelsArraylist;
        getFilter();
    }

    @Override
    public int getCount() {
        return filteredArraylist.size();
    }


    /**
     * Keeps channels whose "name" contains the query, ignoring case; "bbc" keeps "BBC World" but
     * drops "Sky News". A null or empty query returns the complete list object itself, not a copy.
     */
    private class ChannelFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Log.d("constraint", String.valueOf(constraint));
            FilterResults filterResults = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                ArrayList<HashMap<String, String>> temporaryArraylist = new ArrayList<HashMap<String, String>>();
                for (HashMap<String, String> channel : channelsArraylist) {
                    if (channel.get("name").toLowerCase().contains(constraint.toString().toLowerCase())) {
                        temporaryArraylist.add(channel);
                    }
                }
                Log.d("temp al size", temporaryArraylist.size() + "");
                filterResults.count = temporaryArraylist.size();
                filterResults.values = temporaryArraylist;
            } else {
                filterResults.count = channelsArraylist.size();
                filterResults.values = channelsArraylist;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering; the count shown is the number of
            // matches, for example 3 when three names contain the query.
            filteredArraylist = (ArrayList<HashMap<String, String>>) results.values;
            DisplayChannelsActivity.channelsCount.setText(filteredArraylist.size()+"");
            notifyDataSetChanged();
        }
    }

    @Override
    public Object getItem(int position) {

        return filteredArraylist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public Filter getFilter() {
        Log.d("inside", "get filter method");
        if (channelFilter == null) {
            channelFilter = new ChannelFilter();
        }
        return channelFilter;
    }

    public class ViewHolder {
        TextView channelName;
        TextView channelLink;
        ImageView channelImage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        ViewHolder viewHolder;
        // A recycled row already carries its ViewHolder as its tag, so view lookups by id happen
        // only when a row is first inflated.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.channels_listview_adapter, viewGroup, false);
            viewHolder.channelName = (TextView) convertView.findViewById(R.id.channel_name);
            viewHolder.channelLink = (TextView) convertView.findViewById(R.id.channel_link);
            viewHolder.channelImage = (ImageView) convertView.findViewById(R.id.icon_channel_list);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.channelName.setText(filteredArraylist.get(position).get("name").trim());
        // Backslashes in the stored url are shown as forward slashes; Pattern.quote makes the
        // backslash a literal rather than a regex escape.
        viewHolder.channelLink.setText(filteredArraylist.get(position).get("url").replaceAll(Pattern.quote("\\"), "/").trim());
        viewHolder.channelImage.setImageResource(R.drawable.ic_channel);
        // A new random opaque tint is drawn on every bind, so an icon's colour changes whenever
        // its row is redrawn or scrolled back into view.
        Random rnd = new Random();
        int color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        viewHolder.channelImage.setColorFilter(color);
        return convertView;
    }
}
