/*
 * Shows the current folder path as a horizontal, scrollable breadcrumb bar of clickable items.
 * updateUi builds the displayed list from a fixed number of leading special entries followed by
 * the folder names in mPath. Each row holder then picks its icon, separator and underline from its
 * position, the pre-screen count and mCurrentIndex. setCurrentPath and removeFromPathUntil change
 * mPath and the highlighted index, then refresh the list. Clicks are passed to the
 * ActivityServiceLauncher as a landing-page launch, a special-folder load, or a load of the path
 * up to the clicked item.
 */
package com.tallelia;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for the LowerToolBar Layout.
 *
 * It lets you hierarchical navigate between the folders of the current path.
 */

public class LowerToolBarFragment extends Fragment {

	/**
	 * Folder names of the current path. This list can stay longer than the path last passed in, so
	 * deeper folders remain on the bar after moving up.
	 */
	private List<String> mPath = new ArrayList<String>();
	/**
	 * What the adapter actually shows: mPreScreens placeholder entries followed by mPath, rebuilt
	 * on every updateUi call.
	 */
	private List<String> mPathWithPreScreens = new ArrayList<String>();
	/**
	 * Number of leading special entries before the path; the icon logic in bindPathItem only
	 * handles 1 and 2.
	 */
	private int mPreScreens = 1;
	/**
	 * Icon resource for the storage entry; 0 means none, and setSpecialItem then draws that row as
	 * plain text.
	 */
	private int mStorageIcon = 0;
	private int mLandingIcon = 0;
	/**
	 * Position in the displayed list, not in mPath, of the highlighted item; setCurrentIndex keeps
	 * it at 0 or above.
	 */
	private int mCurrentIndex;
	private ActivityServiceLauncher mActivityUi;
	private RecyclerView mRecyclerView;

	private class RecyclerViewHolder extends RecyclerView.ViewHolder {

		// UI Elements
		private TextView mFileName;
		private ImageView mSeperatorIcon;
		private ImageView mSpecialIcon;
		private View mUnderLineView;
		/**
		 * Adapter position from the last bind, read by the click listener to decide what to load.
		 */
		private int mPosition;

		public RecyclerViewHolder(View itemView) {
			super(itemView);

			View button = itemView.findViewById(R.id.lowertoolbar_button);

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks are ignored until setActivityServiceLauncher has been called.
					if (mActivityUi != null) {

						if (mPosition == 0) {
							mActivityUi
									.launchFragment(ActivityServiceLauncher.FragmentID.LandingPageID);
						} else if (mPosition < mPreScreens) {
							// Return to special folder
							mActivityUi.loadPath(mPosition, null, null);
						} else {
							// Copied because subList is a view of mPath, which later clear and
							// addAll calls change. Example: with 2 pre-screens and mPath [a, b,
							// c], clicking position 3 takes subList(0, 2) and passes [a, b].
							List<String> selectedPath = new ArrayList<String>(
									mPath.subList(0, mPosition - mPreScreens
											+ 1));
							mActivityUi.loadPath(-1, selectedPath, null);
						}
					}
				}
			});

			mFileName = (TextView) itemView
					.findViewById(R.id.lowertoolbar_item_text);
			mSeperatorIcon = (ImageView) itemView
					.findViewById(R.id.lowertoolbar_item_icon);
			mSpecialIcon = (ImageView) itemView
					.findViewById(R.id.lowertoolbar_item_iconSpecial);

			mUnderLineView = itemView
					.findViewById(R.id.lowertoolbar_item_icon_underline);
		}

		public void bindPathItem(int position, String name) {
			mPosition = position;

			mFileName.setText(name);

			mSeperatorIcon.setImageResource(R.drawable.ic_path_separator);

			// Position 0 is the landing entry, shown without a separator. The entry at index
			// mPreScreens is the first folder of mPath and shows the storage icon in place of its
			// name. With two pre-screens, position 1 shows the cloud icon.
			if (mPosition == 0) {
				setSpecialItem(mLandingIcon, true);
			} else if (mPosition == 1 && mPreScreens == 1
					|| mPosition == 2 && mPreScreens == 2) {
				setSpecialItem(mStorageIcon, false);
			} else if (mPosition == 1 && mPreScreens == 2) {
				setSpecialItem(R.drawable.ic_path_cloud, false);
			} else {
				setNormalIcon();
			}

			// Runs after the icon choice, so it decides the final state of the underline view.
			// Folder names past the storage entry are highlighted by underlining their text. Icon
			// entries at or before mPreScreens get the separate underline view instead.
			if (mCurrentIndex != mPosition) {
				setTextViewUnderLine(mFileName, false);
				setViewVisible(mUnderLineView, false);
			} else {
				if (mPosition > mPreScreens) {
					setTextViewUnderLine(mFileName, true);
				} else {
					setViewVisible(mUnderLineView, true);
				}
			}

		}

		/**
		 * Clears the text so only the icon shows. With iconResource 0, for example before
		 * onCreateView has set the landing icon, the row falls back to a plain text item that
		 * keeps the bound name.
		 */
		public void setSpecialItem(int iconResource, boolean disableSeperator) {
			if (iconResource != 0) {
				mSpecialIcon.setImageResource(iconResource);
				mSpecialIcon.setVisibility(View.VISIBLE);
				if (mCurrentIndex == mPosition) {
					mUnderLineView.setVisibility(View.VISIBLE);
				}

				// Set both ways, since a recycled holder may have hidden it.
				mSeperatorIcon.setVisibility(disableSeperator ? View.GONE : View.VISIBLE);

				mFileName.setText("");
			} else {
				setNormalIcon();
			}
		}

		/**
		 * Resets every view a recycled holder may have changed for a special item.
		 */
		public void setNormalIcon() {
			mSpecialIcon.setVisibility(View.GONE);
			mUnderLineView.setVisibility(View.GONE);
			mSeperatorIcon.setVisibility(View.VISIBLE);
		}
	}

	private class RecyclerAdapter extends
			RecyclerView.Adapter<RecyclerViewHolder> {

		@Override
		public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.list_item_lowertoolbar, parent, false);

			RecyclerViewHolder viewHolder = new RecyclerViewHolder(view);

			return viewHolder;
		}

		@Override
		public void onBindViewHolder(RecyclerViewHolder holder, int position) {
			holder.bindPathItem(position, mPathWithPreScreens.get(position));
		}

		@Override
		public int getItemCount() {
			return mPathWithPreScreens.size();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, so mPath, the pre-screen count and the
		// icons persist while onCreateView rebuilds the views.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_lowertoolbar, container,
				false);

		mRecyclerView = (RecyclerView) view
				.findViewById(R.id.lowertoolbar_recyclerview);

		LinearLayoutManager lm = new LinearLayoutManager(getActivity());
		lm.setOrientation(LinearLayoutManager.HORIZONTAL);

		mRecyclerView.setLayoutManager(lm);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		mRecyclerView.setAdapter(new RecyclerAdapter());

		mLandingIcon = R.drawable.ic_path_dashboard;

		// Fills the new list from the state kept in the retained instance.
		updateUi();

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * You must call this method to set the link to the ActivityServiceLauncher.
	 * 
	 * @param activityUi
	 *            The ActivityServiceLauncher that launches the Fragment.
	 */
	public void setActivityServiceLauncher(ActivityServiceLauncher activityUi) {
		mActivityUi = activityUi;
	}

	/**
	 * Sets the number of special elements of the LowerToolBar.
	 * 
	 * @param preScreens
	 *            1 or 2
	 */
	public void setPresScreens(int preScreens) {
		// Only stores the value; the bar shows the new count at the next updateUi call.
		mPreScreens = preScreens;
	}

	/**
	 * Moves to the specific item of the path and updates the UI.
	 * 
	 * @param newPath
	 *            The new full path including the list of Strings (if it is
	 *            null, the LowerToolBar is just updated but the path remains
	 *            the same (needed to move to a special folder))
	 * @param preScreenPosition
	 *            Used if newPath is null. Sets the LowerToolBar to the current
	 *            PreScreen position.
	 */
	public void setCurrentPath(List<String> newPath, int preScreenPosition) {
		// Stays 0 when newPath is null and preScreenPosition is not a special position.
		int index = 0;
		if (newPath != null) {
			// A longer path replaces mPath and highlights its last folder: with one pre-screen,
			// [a, b, c] gives index 3.
			if (newPath.size() > mPath.size()) {
				mPath.clear();
				mPath.addAll(newPath);
				index = mPath.size() - 1 + mPreScreens;
			} else {
				boolean samePath = true;
				// Compares from the second element onward, and a null in newPath matches anything.
				// If all elements match, the longer mPath is kept. So with mPath [a, b, c] and
				// newPath [a, b], the bar still shows c while b, index 2 with one pre-screen, is
				// highlighted.
				for (int i = 1; i < newPath.size() && i < mPath.size(); ++i) {
					if (newPath.get(i) != null) {
						if (!newPath.get(i).equals(mPath.get(i))) {
							samePath = false;
						}
					}
				}

				if (!samePath) {
					mPath.clear();
					mPath.addAll(newPath);
				}

				index = newPath.size() - 1 + mPreScreens;
			}
		} else {
			if (preScreenPosition < mPreScreens) {
				// Displays preScreen elements
				index = preScreenPosition;
			}
		}

		setCurrentIndex(index);

		updateUi();
	}

	/**
	 * Acts only when newPath is a prefix of mPath, element by element; otherwise it returns and
	 * changes nothing.
	 */
	public void removeFromPathUntil(List<String> newPath) {
		int index;
		for (index = 0; index < newPath.size(); index++) {
			if (!(index < mPath.size() && mPath.get(index).equals(
					newPath.get(index)))) {
				return;
			}
		}
		mPath.clear();
		mPath.addAll(newPath);
		// mPath becomes newPath without its last element, and the new last folder is highlighted.
		// With mPath [a, b, c] and newPath [a, b] this gives [a] and index 1 with one pre-screen.
		// An empty newPath reaches remove(-1), which throws.
		mPath.remove(newPath.size() - 1);
		index = mPath.size() - 1 + mPreScreens;
		setCurrentIndex(index);
		updateUi();
	}

	public void clearPath() {
		mPath.clear();
		updateUi();
	}

	private void setCurrentIndex(int index) {
		// Values below 0 are clamped to 0 so the scroll target is never negative.
		mCurrentIndex = index;
		if (mCurrentIndex < 0)
			mCurrentIndex = 0;
	}

	private void updateUi() {
		// Does nothing before onCreateView; the state is applied once the view exists. The
		// "PreScreen" strings are placeholders whose text setSpecialItem clears once an icon is
		// set.
		if (mRecyclerView != null) {
			mPathWithPreScreens.clear();
			for (int i = 0; i < mPreScreens; ++i) {
				mPathWithPreScreens.add("PreScreen");
			}
			mPathWithPreScreens.addAll(mPath);

			mRecyclerView.getAdapter().notifyDataSetChanged();
			mRecyclerView.smoothScrollToPosition(mCurrentIndex);
		}
	}

	private void setTextViewUnderLine(TextView text, boolean lineOn) {
		if (lineOn) {
			// Changes only the underline bit and keeps the other paint flags.
			text.setPaintFlags(text.getPaintFlags()
					| Paint.UNDERLINE_TEXT_FLAG);
		} else {
			text.setPaintFlags(text.getPaintFlags()
					& ~(Paint.UNDERLINE_TEXT_FLAG));
		}

	}

	private void setViewVisible(View view, boolean visible) {
		if (visible) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * You have to call this method to set the current BrowsingDevice. The method sets the corresponding
	 * BrowsingDevice Icon to the LowerToolBar.
	 * @param device The current BrowsingDevice
	 */
	public void setBrowsingDevice(BrowsingDevice device) {
		// A device with no case here keeps the previous icon. The existing rows are rebound so the
		// storage entry picks up the new icon.
		switch (device) {
		case Internal_sd_card:
			mStorageIcon = R.drawable.ic_path_intern;
			break;
		case External_sd_card:
			mStorageIcon = R.drawable.ic_path_sd;
			break;
		case Favorites:
			mStorageIcon = R.drawable.ic_path_fav;
			break;
		case Cloud:
			mStorageIcon = R.drawable.ic_path_cloud;
			break;
		case GoogleDrive:
			mStorageIcon = R.drawable.ic_path_googledrive;
			break;
		case Dropbox:
			mStorageIcon = R.drawable.ic_path_dropbox;
			break;
		}

		if (mRecyclerView != null) {
			mRecyclerView.getAdapter().notifyDataSetChanged();
		}
	}

}
