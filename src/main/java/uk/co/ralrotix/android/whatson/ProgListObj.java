package uk.co.ralrotix.android.whatson;

import android.widget.ListAdapter;

/**
 * 
 * A class used to store the adapter and day information for a program listing
 *
 */
public class ProgListObj {
	
	public ListAdapter adapter;
	public int daySelectedIndex; // used for UI highlight;
	
	/**
	 * Sets the params
	 * 
	 * @param adapter
	 * @param daySelectedIndex
	 */
	public ProgListObj(ListAdapter adapter, int daySelectedIndex) {
		// Stores the references as given; both fields stay public and can be replaced later.
		this.adapter = adapter;
		this.daySelectedIndex = daySelectedIndex;
	}

}
