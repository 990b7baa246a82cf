/*
 * Shows a grid of Post pictures. setData appends posts to the ArrayAdapter, and getView inflates a
 * cell per position and loads the post's image from its path behind a spinning placeholder.
 * Tapping a cell opens that post's comments screen through
 * MainActivity.PlaceholderFragment.switchFragment under the tag "FragmentHome".
 */
package com.valdetia.raskils.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.model.Post;
import com.valdetia.raskils.raskils.FragmentCommentsOfAPost;
import com.valdetia.raskils.raskils.FragmentHome;
import com.valdetia.raskils.raskils.MainActivity;
import com.valdetia.raskils.raskils.RKSyncData;

import java.util.ArrayList;

public class ImageGridAdapter extends ArrayAdapter<Post> {
    private final LayoutInflater mInflater;

    public static class ViewHolder {
        ImageView ivPicture;
    }

    RotateAnimation rotateAnimation;

    private static final float ROTATE_FROM = 0.0f;
    private static final float ROTATE_TO = -360.0f * 10.0f;

    public ImageGridAdapter(Context context) {
        super(context, R.layout.gridview_post_item);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends without clearing, so repeated calls add duplicates; a null list is ignored.
     */
    public void setData(ArrayList<Post> list) {
        if (list != null) {
            for (Post appEntry : list) {
                add(appEntry);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder = new ViewHolder();

        // A fresh ten-turn spinner (-3600 degrees about the centre) is made for each cell, so
        // cells that load together each animate their own object.
        rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        View rowView = mInflater.inflate(R.layout.gridview_post_item, null);

        holder.ivPicture = (ImageView) rowView.findViewById(R.id.iv_profile_grid_item);

        final Post item = getItem(position);

        // A post without an image makes no request and leaves the ImageView as inflated.
        if (item.getImage() != null) {
            // Spaces become %20 and double quotes are dropped from the path; the same drawable
            // serves as both the placeholder and the failure image.
            Ion.with(getContext().getApplicationContext())
                    .load(item.getImage().getPath().replace(" ", "%20").replace("\"", ""))
                    .setHeader("Content-Type", "application/json")
                    .withBitmap()
                    .placeholder(R.drawable.img_load_error)
                    .animateLoad(rotateAnimation)
                    .error(R.drawable.img_load_error)
                    .intoImageView(holder.ivPicture);
        }

        holder.ivPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab flag is cleared before switching to the comments screen for this cell's
                // post.
                RKSyncData.tabHomeActivating = false;
                MainActivity.PlaceholderFragment.switchFragment(FragmentCommentsOfAPost.newInstance(FragmentHome.mParentFragment, item, false), "FragmentHome");
            }
        });

        return rowView;
    }
}
