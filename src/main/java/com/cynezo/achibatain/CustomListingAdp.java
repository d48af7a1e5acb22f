/*
 * HomeActivity's grid adapter: one tile (image and title) a record. A tap opens kalmadetail on
 * that record, started from the grid's own context.
 */
package com.cynezo.achibatain;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves the list it was given as is, so the caller's rows are what the grid shows. The count is
 * the list size, and item ids are simply positions.
 */
public class CustomListingAdp extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> data;

	public CustomListingAdp(Context context,
			ArrayList<HashMap<String, String>> data) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		// A recycled tile has its title, image and click listener all set again below, so it never
		// keeps the previous row's record.
		View tile = convertView != null ? convertView : inflater.inflate(
				R.layout.tile, parent, false);
		final HashMap<String, String> item = data.get(position);

		AQuery aq = new AQuery(tile);
		aq.id(R.id.tileTitle).text(item.get("title"));
		// The row's image name is appended to a fixed base URL; the two true flags let AQuery
		// cache the bitmap in memory and on file.
		aq.id(R.id.tileImage).image(
				"http://www.newsimages.example/img/" + item.get("image"), true,
				true);

		// item is captured per call, so this listener replaces any earlier one on a recycled tile
		// and opens the row now shown.
		tile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent detail = new Intent(parent.getContext(), kalmadetail.class);
				detail.putExtra("itemID", item.get("_id"));
				detail.putExtra("category", item.get("category"));
				parent.getContext().startActivity(detail);
			}
		});
		return tile;
	}
}
