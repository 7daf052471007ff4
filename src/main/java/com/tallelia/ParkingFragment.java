/*
 * Lists a working copy of the parked files and lets the user drop entries before confirming.
 * setParkedContainer, called by newInstance, copies each parked item into mSelectedFiles. The
 * close button on a row removes that entry from the copy only. The OK button replaces the
 * container's contents with the remaining copy, and the clear button empties the container. Both
 * buttons then ask the parent activity to close the fragment.
 */
package com.tallelia;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ParkingFragment extends Fragment {

	/**
	 * Shared container; this fragment changes it only when the user presses clear or OK.
	 */
	private ParkingContainer mParkedItems;
	/**
	 * Working copy shown in the list; removals here leave the container untouched until OK.
	 */
	private List<FileItem> mSelectedFiles = new ArrayList<FileItem>();

	// UI Elements
	private ActivityServiceLauncher mParentActivity;
	private RecyclerView mRecyclerView;

	public static ParkingFragment newInstance(ParkingContainer cont) {
		ParkingFragment f = new ParkingFragment();
		// The clear and OK buttons use the container, so it must be set before they are pressed.
		f.setParkedContainer(cont);
		return f;
	}

	private class RecyclerViewHolder extends RecyclerView.ViewHolder {

		private int mPosition;

		// UI elements
		private ImageView mParkIcon;
		private ImageView mParkRemove;
		private TextView mParkFileName;

		public RecyclerViewHolder(View itemView) {
			super(itemView);

			View closeFileButton = itemView.findViewById(R.id.parking_close);
			closeFileButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removes by the position from the last bind. The whole list is then rebound,
					// so every holder gets its new position.
					mSelectedFiles.remove(mPosition);
					mRecyclerView.getAdapter().notifyDataSetChanged();
				}
			});

			mParkIcon = (ImageView) itemView
					.findViewById(R.id.parking_file_icon);
			mParkRemove = (ImageView) itemView
					.findViewById(R.id.parking_close);

			mParkFileName = (TextView) itemView
					.findViewById(R.id.parking_file_name);
		}

		public void bindParkedItem(int pos, FileItem item) {
			mPosition = pos;

			// The second line shows relativePath when it is set, else fileSize when that is set,
			// else it stays empty. relativePath wins because it is assigned last.
			String text = item.fileName + "\n";
			if (item.fileSize != null) {
				text = item.fileName + "\n" + item.fileSize;
			}
			if(item.relativePath != null) {
				text = item.fileName + "\n" + item.relativePath;
			}
			
			mParkFileName.setText(text);

			mParkIcon.setImageResource(FileItem.getResourceIdFromFileType(
					item.fileType, false));
		}

	}
	
	private class RecyclerAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

		public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.list_item_parking, parent, false);

			RecyclerViewHolder viewHolder = new RecyclerViewHolder(view);

			return viewHolder;
		}

		public void onBindViewHolder(RecyclerViewHolder holder, int pos) {
			FileItem item = mSelectedFiles.get(pos);
			holder.bindParkedItem(pos, item);
		}

		public int getItemCount() {
			return mSelectedFiles.size();
		}

	}

	public ParkingFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained across configuration changes, so mSelectedFiles and the user's removals
		// survive.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_parking, container,
				false);

		mRecyclerView = (RecyclerView) view
				.findViewById(R.id.landing_recyclerView);

		RecyclerView.LayoutManager lm = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(lm);
		mRecyclerView.setItemAnimator( new DefaultItemAnimator());

		mRecyclerView.setAdapter(new RecyclerAdapter());

		TextView clear = (TextView) view.findViewById(R.id.parking_clear);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empties the shared container whatever the working copy holds.
				mParkedItems.clearParkedItems();
				mParentActivity.unLaunchLastFragment();
			}
		});

		TextView dismiss = (TextView) view.findViewById(R.id.parking_ok);
		dismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears first so the container ends up with exactly the remaining copy.
				// addParkedItems also drops any entry whose path and name repeat an earlier one.
				mParkedItems.clearParkedItems();
				mParkedItems.addParkedItems(mSelectedFiles);
				mParentActivity.unLaunchLastFragment();
			}
		});

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes menu items added by other fragments before adding this one.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_parking, menu);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement
		// ActivityServiceLauncher.
		mParentActivity = (ActivityServiceLauncher) activity;
	}

	public void setParkedContainer(ParkingContainer cont) {
		mParkedItems = cont;

		// Read only mandatory data
		for (FileItem i : mParkedItems.getParkedItems()) {
			// Copies only the name, path, fm, type and size into new FileItems, so row removals
			// never alter the container's items. The loop appends without clearing mSelectedFiles,
			// so a second call adds the items again.
			FileItem newFileItem = new FileItem(i.fileName, i.path, i.fm);
			
			newFileItem.fileType = i.fileType;
			newFileItem.fileSize = i.fileSize;
			if(newFileItem.fileType == FileItem.FileType.FolderType) {
				newFileItem.setTheRelativePath(i.fm.getBasePath());
			}
			
			mSelectedFiles.add(newFileItem);
		}
	}

}
