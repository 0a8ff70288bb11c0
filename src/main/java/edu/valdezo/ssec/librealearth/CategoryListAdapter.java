/*
 * Turns a list of categories into rows inflated from the layout given to the constructor, each
 * showing one category's name in catNameText.
 */
package edu.valdezo.ssec.librealearth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the category list, one category name each
 */
public class CategoryListAdapter extends ArrayAdapter<Category> {

	/**
	 * Kept so that getView can inflate the same row layout that was passed to the base adapter.
	 */
	private int resource;

	public CategoryListAdapter(Context context, int resource, List<Category> categories) {
		super(context, resource, categories);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// a recycled row is reused when given
		View v = view == null ?
			LayoutInflater.from(getContext()).inflate(resource, parent, false) : view;
		((TextView) v.findViewById(R.id.catNameText)).setText(getItem(position).getName());
		return v;
	}
}
