/*
 * Lists comments as rows of commenter name and comment text. The text goes through
 * MyClickableSpan.addClickablePart and is shown with LinkMovementMethod so its spans respond to
 * taps. Tapping a name stores that user in RKSyncData and opens their profile grid in place of the
 * home screen.
 */
package com.valdetia.raskils.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valdetia.raskils.R;
import com.valdetia.raskils.model.Comment;
import com.valdetia.raskils.raskils.FragmentHome;
import com.valdetia.raskils.raskils.FragmentProfilePictureGridView;
import com.valdetia.raskils.raskils.RKSyncData;
import com.valdetia.raskils.utils.MyClickableSpan;

import java.util.ArrayList;

public class CommentArrayAdapter extends ArrayAdapter<Comment> {

	private final LayoutInflater mInflater;
	/** The activity of this adapter's screen, for the comment spans. */
	private Activity mActivity;

	/**
	 * Unlike the challenge adapters, both super and the inflater use the activity itself, which is
	 * also kept for the spans.
	 */
	public CommentArrayAdapter(Activity c) {
		super(c, R.layout.listview_comment_row);
		mInflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mActivity = c;
	}

	public static class ViewHolder {
		public TextView tvUserNameOfCommentator;
		public TextView tvCommentOfCommentator;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Every call inflates and binds a new row; the holder lives only for this call.
		ViewHolder holder = new ViewHolder();

		View rowView = mInflater.inflate(R.layout.listview_comment_row,
				null);

		holder.tvUserNameOfCommentator = (TextView) rowView
				.findViewById(R.id.tv_username_of_commentator);
		holder.tvCommentOfCommentator = (TextView) rowView
				.findViewById(R.id.tv_comment_of_commentator);

		final Comment item = getItem(position);
		
		holder.tvUserNameOfCommentator.setText(item.getUser().getUsername());
		// The movement method is set before the text so taps on the spans are delivered.
		holder.tvCommentOfCommentator.setMovementMethod(LinkMovementMethod
				.getInstance());
		holder.tvCommentOfCommentator.setText(
				MyClickableSpan.addClickablePart(item.getText(),
						"", 0, null, mActivity), TextView.BufferType.SPANNABLE);
		
		// Clears the home-tab flag and stores the comment's user before switching to that user's
		// profile grid by user id.
		holder.tvUserNameOfCommentator.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				RKSyncData.tabHomeActivating = false;
				RKSyncData.currentViewUser = item.getUser();
			    FragmentHome.mParentFragment.switchFragment(
						FragmentProfilePictureGridView.newInstance(FragmentHome.mParentFragment, item.getUserId()),
						"FragmentHome");
			}
		});

		return rowView;
	}

	/**
	 * Appends without clearing; duplicates are added again and a null list adds nothing.
	 */
	public void setData(ArrayList<Comment> data) {
		if (data != null) {
			for (Comment appEntry : data) {
				add(appEntry);
			}
		}
	}
}
