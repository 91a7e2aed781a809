/*
 * Backs a list view with a copy of one app id's shared server list. The copy is refreshed on each
 * count and on each data-set change, so positions stay fixed while a view update reads its items.
 */
package com.obtazo.airborne.client.util;

import android.widget.BaseAdapter;

import com.obtazo.airborne.client.ABServerInfo;

import java.util.ArrayList;

public abstract class ABServerListAdapter extends BaseAdapter
{
	private ClientHolder mClientHolder;
	private ArrayList<ABServerInfo> mLastSnapshot;
	
	public ABServerListAdapter(ABActivity activity) {
		// A null context only looks up an existing holder. If no holder has been made for this id
		// yet, it stays null and the list shows zero rows.
		mClientHolder = ClientHolder.getInstance(activity.getAppId(), null);
		mLastSnapshot = new ArrayList<ABServerInfo>();
	}
	
	public ABServerListAdapter(ABFragmentActivity activity) {
		mClientHolder = ClientHolder.getInstance(activity.getAppId(), null);
		mLastSnapshot = new ArrayList<ABServerInfo>();
	}
	
	@Override
	public final int getCount() {

		/* Cloned server list will keep same number of entries throughout the view update*/
		if (mClientHolder != null) {
			mLastSnapshot.clear();
			mLastSnapshot.addAll(mClientHolder.getServerList());
			return mLastSnapshot.size();
		}
		return 0;
	}
	
	@Override
	public final Object getItem(int position) {
		// Positions at or past the snapshot size give null instead of throwing.
		if (position < mLastSnapshot.size()) {
			return mLastSnapshot.get(position);
		}
		return null;
	}

	@Override
	public void notifyDataSetChanged() {
		/* get a new server list snapshot */
		if (mClientHolder != null) {
			mLastSnapshot.clear();
			mLastSnapshot.addAll(mClientHolder.getServerList());
		}
		super.notifyDataSetChanged();
	}
	
	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final boolean hasStableIds() {
		return false; /* We assume position matters */
	}
}
