/*
 * Shows the channels whose "epggenre" matches the category id passed in the launching intent's
 * bundle, each row with name, number and logo, and opens the programme list for a tapped channel.
 * onCreate sets up the banner ad and reads the bundle, then restoreMe either reuses the adapter
 * retained across a configuration change or has populateChannelList build a new one from the
 * application's channel list. IconicAdapter filters rows by typed text, refilling channelList in
 * place, and getView reads that list by position. The menus only open help, about or upgrade
 * dialogs, each stored in dialogPopup so onPause can dismiss it. Result codes from the programme
 * list are either passed up to the caller or shown as toasts.
 */
package uk.co.ralrotix.android.whatson;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * It shows a list of channels. Tapping a channel will show a list of programmes
 * for that channel.
 * Uses channelselectionrow.xml for the list rows.
 *
 */
public class ShowChannelList extends ListActivity {

	// The genre we want to return.
	private String categoryId;
	
	/**
	 * The adapter in use. It is non-null before populateChannelList only when restoreMe took it
	 * from the retained instance, and that makes populateChannelList skip rebuilding.
	 */
	private ListAdapter adapter = null;
	/**
	 * The most recently shown dialog. Each popup method overwrites it, so onPause can dismiss only
	 * the latest one.
	 */
	private AlertDialog dialogPopup = null;
	private LogoManager lm = null;
	/**
	 * Channels of the chosen category. The adapter is built on this same list, and the filter
	 * clears and refills it.
	 */
	private ArrayList<LinkedHashMap<String, String>> channelList = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Any exception during setup is logged and ends the activity with result 31, which a
    	// caller handling results like onActivityResult below reads as a general error.
    	try {
  	   setContentView(R.layout.selectionlist);
  	   AdView adView = new AdView(this);
  	   adView.setAdSize(AdSize.BANNER);
  	   adView.setAdUnitId(getResources().getString(R.string.ad_unit_ban));

  	   LinearLayout layout = (LinearLayout)findViewById(R.id.ad);
  	   layout.addView(adView);
  	   
  	   AdRequest adRequest = new AdRequest.Builder().build();

  	   // Ad keywords; collected but not passed to the request.
  	   Set<String> keywords = new HashSet<String>();
  	   keywords.add("mobile");
  	   keywords.add("sky");
  	   keywords.add("tv");
  	   keywords.add("android");
  	   keywords.add("iphone");
  	   keywords.add("ipad");
  	   keywords.add("appletv");
  	   keywords.add("cable");
  	   keywords.add("virgin");
  	   keywords.add("music");
  	   keywords.add("movie");
  	   keywords.add("media");
  	   keywords.add("television");
  	   keywords.add("film");
  	   keywords.add("disney");
  	   keywords.add("universal");
  	   keywords.add("uk");
  	   keywords.add("o2");
  	   keywords.add("vodafone");
  	   keywords.add("orange");
  	   keywords.add("t-mobile");
  	   keywords.add("3");
  	   keywords.add("itunes");
  	   keywords.add("ipod");
  	   keywords.add("nokia ");
  	   keywords.add("samsung");
  	   keywords.add("sony");
  	   keywords.add("apple");
  	   keywords.add("blackberry");
  	   // The ad is requested before the intent is read, so the banner loads even when no category
  	   // bundle arrives.
  	   adView.loadAd(adRequest);
  	   
		// Typing while the list has focus feeds IconicAdapter's filter, which matches against
		// channel titles.
		getListView().setTextFilterEnabled(true);
	   	   
    	Intent ourIntent = getIntent();
    	// Without a bundle under EXTRA_INTENT, categoryId stays null and no title, adapter or
    	// context menu is set, so the list stays empty.
    	if (ourIntent != null) {
    		Bundle myData = ourIntent.getBundleExtra(Intent.EXTRA_INTENT);
    		if (myData != null) {
    			categoryId = myData.getString("categoryId");
    	    	setTitle(getResources().getString(R.string.app_name) + " - " + myData.getString("categoryName"));            	
    	    	
    	    	// Long-pressing any row then goes through onCreateContextMenu.
    	    	registerForContextMenu(getListView());
    	    	
    	    	restoreMe();
    		}
    	}
    	
    	} catch (Exception e) {
    		Log.e("RI-ERROR", this.getLocalClassName() + ": An error has occurred: " + e.getMessage());
    		setResult(31);
    		this.finish();      	
    	} 
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {

    	// Handing back the adapter lets the recreated activity reuse the current, possibly
    	// filtered, channel list instead of scanning every channel again.
    	return(getListAdapter());
    }
    
  /**
   * Takes the adapter retained by the previous instance, if there is one, then calls
   * populateChannelList in both cases so the list is attached and shown.
   */
  private void restoreMe() {
  	// A retained IconicAdapter is an inner class, so its getView keeps reading channelList and lm
  	// from the activity that created it, not from this instance's fields.
  	if (getLastNonConfigurationInstance() != null) {
  		adapter = (ListAdapter)getLastNonConfigurationInstance();
  	}
  	
  	populateChannelList();
  }
  
  /**
   * Populates the list of channels for the category.  
   */
  private void populateChannelList() {
  	
  	try {
  	// channelList and lm must be set before IconicAdapter is built, because its constructor clones
  	// channelList and its getView reads lm.
  	if (adapter == null) {
  		channelList = getChannelsFromCategoryId();                          	
  		lm = new LogoManager();
  		adapter = new IconicAdapter(this);
   	}	        
   		setListAdapter(adapter);
   		// Scrolls back to the first row each time the list is attached.
   		setSelection(0);
   	} catch (Exception e) {
   		Log.e("RI-ERROR", this.getLocalClassName() + ": An error has occurred: " + e.getMessage());
   		setResult(31);
   		this.finish();      	
   	}            
  }
  
	/**
	 * Scans the application-wide channel list and keeps each map whose "epggenre" equals
	 * categoryId, in the original order. For example, with categoryId "3" only maps tagged "3" are
	 * kept. A map without an "epggenre" entry makes equals throw, and populateChannelList catches
	 * that and turns it into result 31.
	 */
	private ArrayList<LinkedHashMap<String, String>>  getChannelsFromCategoryId() {
	
		ArrayList<LinkedHashMap<String, String>> channelArrayList = ((WhatsOn)getApplication()).getChannelArrayList();	
	
	    ArrayList<LinkedHashMap<String, String>> channelListRet = new ArrayList<LinkedHashMap<String, String>>();
	
	    // Get all the channels for our category.
	    for (LinkedHashMap<String, String> channel : channelArrayList) {
	    	
	    	if (channel.get("epggenre").equals(categoryId)) {
	    		channelListRet.add(channel);
	    	}
	    }
	
	    return(channelListRet);
	}  
  
  /**
   * Override of the context menu creator.
   */
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      
      menu.setHeaderTitle("Favourites");
      // This single item only leads to the upgrade popup, through onContextItemSelected.
      menu.add(0, 0, 0, "Upgrade to add favourites");
	
  }
  
  /**
   * Override of the context menu item listener.
   */
  public boolean onContextItemSelected(MenuItem item) {

      // Show the upgrade popup.
      doUpgradePopup();

      // The upgrade popup is shown whatever item was chosen, and the parent's return value is
      // passed on.
      return super.onContextItemSelected(item);    	
  }
    
  /**
   * Dismiss popups on pause, otherwise screen will leak
   */
  protected void onPause() {
     if (dialogPopup != null) {
     	dialogPopup.dismiss();
     }
     super.onPause();
  }
    
  /**
   * Override of the list clicked listener
   */ 
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
	      super.onListItemClick(l, v, position, id);
	      
	      // The item is the map the adapter holds at this position, so after filtering it is the
	      // matching channel the user tapped.
	      @SuppressWarnings("unchecked")
          LinkedHashMap<String, String> p = (LinkedHashMap<String, String>) l.getItemAtPosition(position);
	      
		  // Pass the chosen channel to the programme list activity.
		  Intent channelListI = new Intent(ShowChannelList.this, ShowProgrammeList.class);
		  
		  Bundle myData = new Bundle();
		  
		  // The channel id and title travel in a bundle under EXTRA_INTENT, the same way this
		  // activity received categoryId and categoryName.
		  myData.putString("channelId", p.get("channelid"));
		  myData.putString("channelName", p.get("title"));
		  channelListI.putExtra(Intent.EXTRA_INTENT, myData);
		
		  // Start the programmes list.
		  startActivityForResult(channelListI, 10);
  }

  public boolean onCreateOptionsMenu(Menu menu) {

  	super.onCreateOptionsMenu(menu);
  	
      // Item ids 0, 1 and 2 are the cases matched in onOptionsItemSelected.
      menu.add(0, 0, 0, "Help").setIcon(android.R.drawable.ic_menu_help);
      menu.add(0, 1, 0, "About").setIcon(android.R.drawable.ic_menu_info_details);
      menu.add(0, 2, 0, "Upgrade!").setIcon(android.R.drawable.ic_menu_more);
      
      return true;
  }    
  
  /**
   * Override of the options menu listener
   */ 
  public boolean onOptionsItemSelected(MenuItem item) {

  	boolean itemClicked = true;
  	
  	switch (item.getItemId()) {

  	    case 0:                    	
  	    	doPopup(R.layout.helptextchannels, "Help");
  		break;
  		
     	case 1:                    	
  	    	doPopup(R.layout.abouttext, "About Whats On");
     		break;
  		
     	case 2:
     		// Show the upgrade popup.
      		doUpgradePopup();
     		break;
  		
  	     default:
  	     	// Unknown ids go to the parent, and its answer is returned instead of true.
  	     	itemClicked = super.onOptionsItemSelected(item);
  	     	break;
  	} 		
  	
   	return(itemClicked);   	
  }  
  
  /**
   * Shows an information dialog with the given layout as its body. The OK listener is empty
   * because an AlertDialog button already closes the dialog.
   */
  private void doPopup(int sResId, String title) {
  	
   	LayoutInflater li = LayoutInflater.from(this);
		
   	View view = li.inflate(sResId, null);
    	
    	dialogPopup = new AlertDialog.Builder(this)
		        .setTitle(title)
		        .setIcon(android.R.drawable.ic_dialog_info)
		        .setView(view)
		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        })
		        .show();
	}
  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		 // Only results of the activity started with request code 10 are handled. Any other result
		 // code leaves this list on screen.
		 if (requestCode == 10) {
			 
			 switch(resultCode) {
			 
				 // Results 1 and 2 are passed on unchanged to this activity's caller, and this
				 // activity ends as well, so the caller can keep unwinding.
				 case 1: // Done - go back to menu.
					 this.setResult(1);
					 this.finish();
					 break;
					 
				 case 2: // Done - return to main.
					 this.setResult(2);
					 this.finish();
					 break;
					 
				// Codes 30 and 31 only show a toast, and the channel list stays open.
				case 30: // No transferable data.
					
					Toast.makeText(this, getResources().getString(R.string.error_transfer),
				    Toast.LENGTH_SHORT).show();
					
					break;
					
				case 31: // General Error.
					
					Toast.makeText(this, getResources().getString(R.string.error_general),
				    Toast.LENGTH_SHORT).show();	
					
					break;

			 }
		 }
	}
	
	/**
	 * Uses the same dialog pattern as doPopup. Its positive button opens a market: search for the
	 * package name held in R.string.packageString.
	 */
	private void doUpgradePopup() {
 	
	   	LayoutInflater li = LayoutInflater.from(this);
			
	   	View view = li.inflate(R.layout.upgradetext, null);
	    	
	    	dialogPopup = new AlertDialog.Builder(this)
			        .setTitle("Upgrade to Record It")
			        .setIcon(R.drawable.recordit)
			        .setView(view)
			        .setPositiveButton("YES Upgrade!", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	
			            	 // Start the market activity.
			            	Intent i = new Intent(Intent.ACTION_VIEW,
			            			Uri.parse("market://search?q=pname:"+getResources().getString(R.string.packageString)));
			            	startActivity(i);
			            }
			        })
			        .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}})		        
			        .show();
		}
  
  /**
   * Adapter over channelList that draws channel rows and filters them by title. mDataShown is the
   * same list object as channelList. mAllData is a shallow copy taken at construction and never
   * changed, so every filter pass starts from the full category.
   */
  class IconicAdapter extends ArrayAdapter<LinkedHashMap<String, String>> implements Filterable{
  	
  	Activity context;
  	private ArrayList<LinkedHashMap<String, String>> mDataShown;
  	private ArrayList<LinkedHashMap<String, String>> mAllData;

  	@SuppressWarnings("unchecked")
  	IconicAdapter(Activity context) {

  		super(context, R.layout.channelselectionrow, channelList);

  		mDataShown = channelList;
  		// The clone is taken before any filtering, so it holds every channel of the category. The
  		// maps themselves are shared with channelList.
  		mAllData = (ArrayList<LinkedHashMap<String, String>>) mDataShown.clone();
  		this.context = context;
  	}
  	
  	public View getView(int position, View convertView, ViewGroup parent) {

  		// re-use an existing view, if one is supplied
  		// otherwise create a new one
  		View v = convertView;
  		// Rows scrolled off screen come back as convertView and are refilled rather than inflated
  		// again.
  		if (v == null) {
  			
  			v = View.inflate(context, R.layout.channelselectionrow,null);
  		}

  		TextView label1 = (TextView) v.findViewById(R.id.channelName);
  		// Rows are read from channelList by position. After filtering it holds only the matching
  		// channels, because it is the list publishResults rebuilds.
  		label1.setText(channelList.get(position).get("title"));
   		TextView label2 = (TextView) v.findViewById(R.id.channelNo);
  		label2.setText(channelList.get(position).get("channelno"));
   		ImageView channelImage = (ImageView) v.findViewById(R.id.channelLogo);
   		// The logo resource id is looked up in lm by channel id, which requires
   		// populateChannelList to have created lm.
   		channelImage.setImageResource(lm.getLogoResId(channelList.get(position).get("channelid")));
   		return (v);
   	} 
	
  	@Override
  	public Filter getFilter() {

  		return new Filter() {

  			@SuppressWarnings("unchecked")
  			@Override
  			public String convertResultToString(Object resultValue) {

  				// Turns a chosen row back into text as its title, the same field the filter
  				// matches.
  				return ((LinkedHashMap<String, String>) resultValue).get("title");
  			}

  			@Override
  			protected FilterResults performFiltering(CharSequence constraint) {

  				// A null constraint yields results whose values are null, which publishResults
  				// ignores, so the shown rows stay as they were.
  				if (constraint != null) {

    				ArrayList<LinkedHashMap<String, String>> allValues = mAllData;
    				// A new list, filled from mAllData; mDataShown is only changed on the UI thread.
    				ArrayList<LinkedHashMap<String, String>> newValues = new ArrayList<LinkedHashMap<String, String>>();
    				
  					for (int i = 0; i < allValues.size(); i++) {

  						String data = allValues.get(i).get("title");
  						// Case-insensitive substring test. For example, "one" matches "BBC One".
  						// An empty constraint matches every title, which restores the full list.
  						if (data.toLowerCase().contains(constraint.toString().toLowerCase())) {

  							newValues.add(allValues.get(i));
  						}
  					}

  					FilterResults results = new FilterResults();
  					results.values = newValues;
  					results.count = newValues.size();

  					return results;
  				} else {

  					return new FilterResults();
  				}
  			}

  			@SuppressWarnings("unchecked")
  			@Override
  			protected void publishResults(CharSequence constraint, FilterResults results) {

  				// The adapter's list is refilled in place, so channelList changes too. No
  				// matches leave it empty, and the list is told of that as well.
  				if (results != null && results.values != null) {

  					mDataShown.clear();
  					mDataShown.addAll((ArrayList<LinkedHashMap<String, String>>) results.values);
  					notifyDataSetChanged();
  				} 
  			}
  		};
  	}    
  }
}
