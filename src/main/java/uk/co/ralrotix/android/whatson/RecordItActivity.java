/*
 * Shows a list of programme categories and opens a channel list for the one the user taps. On
 * create it adds a banner ad and reads the region. It then either reuses an adapter retained
 * across a configuration change, or starts a background thread. That thread posts the region to a
 * server, parses the JSON reply into the application object and builds an adapter from the
 * application's category list, then hands display back to the UI thread. The region is saved again
 * before settings open, so a changed region on return triggers a fresh download.
 */
package uk.co.ralrotix.android.whatson;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.JavaTypeMapper;

public class RecordItActivity extends ListActivity {
	
	/**
	 * Null means no list is loaded yet, which restoreMe uses to decide whether to start a
	 * download.
	 */
	private ListAdapter adapter = null;
	/**
	 * Last dialog shown by doPopup or doUpgradePopup, kept so onPause can dismiss it.
	 */
	private AlertDialog dialogPopup = null;
	/**
	 * Number of HTTP attempts getCategoriesChannels makes before giving up on error status codes.
	 */
	private int httpRetry = 3;
	/**
	 * Compared with the current region when the settings screen returns.
	 */
	private String tempRegion;
	
	/**
	 * Set by the download thread when the request or parsing fails, and read on the UI thread to
	 * decide on the network error toast.
	 */
	private boolean threadInterrupted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		
	    // Any failure during setup is logged and the activity closes.
	    try {
	    	
	    	MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
	    	
	    	setContentView(R.layout.selectionlist);
	    	setTitle(getResources().getString(R.string.app_name) + " - Select Category...");
	    	
		    AdView adView = new AdView(this);
		    adView.setAdSize(AdSize.BANNER);
		    adView.setAdUnitId(getResources().getString(R.string.ad_unit_ban));
		
		    // The layout must contain a LinearLayout with this id to hold the banner.
		    LinearLayout layout = (LinearLayout)findViewById(R.id.ad);
		    layout.addView(adView);
		
		    AdRequest adRequest = new AdRequest.Builder().build();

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

		    adView.loadAd(adRequest);
	    	
	    	tempRegion = getRegionId();
	    	
	    	restoreMe();
	    	
	    	//Lets check to see if this is the first time, and if so, we'll pop up upgrade...
	    	doFirstRun();
	    	    	
	    } catch(Exception e) {
	    	Log.e("RI-ERROR", this.getLocalClassName() + ": An error has occurred: " + e.getMessage());
	    	finish();
	    }
	}
	
	private void doFirstRun() {
		
		//This will pop up the upgrade message at the first start of the app
		SharedPreferences recordItPref = getSharedPreferences("firstrunpref", MODE_PRIVATE); 
		// Defaults to true, so a missing preference counts as the first run.
		boolean firstTime = recordItPref.getBoolean("firstRun", true);
		
		if(firstTime) {
			doUpgradePopup();
			
			// Make sure we switch the pref for the next run
			SharedPreferences.Editor editor = recordItPref.edit();
			// Cleared only after the popup is shown; commit writes synchronously, so the flag is
			// stored before this method returns.
			editor.putBoolean("firstRun", false);
			// Commit the edits!
		    editor.commit();
			
		}
	
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the current adapter to the next instance after a configuration change such as
		// rotation, so restoreMe can show it without downloading again.
		return getListAdapter();
	}
	
	@Override
	protected void onPause() {
		// Dismissed here so the dialog is not left attached to the window of a paused activity.
		if(dialogPopup != null) {
			dialogPopup.dismiss();
		}
		super.onPause();
	}
	
	private void restoreMe() {
		
		// Non-null only when an earlier instance retained its adapter through
		// onRetainNonConfigurationInstance.
		if(getLastNonConfigurationInstance() != null) {
			adapter = (ListAdapter) getLastNonConfigurationInstance();
		}

		// With no adapter the data is fetched off the main thread; otherwise it is shown straight
		// away.
		if(adapter == null) {
			getCategoriesChannelsThread();
		} else {
			_showInUI();
		}
			
	}


	private void getCategoriesChannelsThread() {
		
		try {
			// The network call runs on its own thread, and the list is set through runInUIThread
			// because views may only be changed on the UI thread.
			Thread thread = new Thread() {

				@Override
				public void run() {
					
					getCategoriesChannels();
					// The adapter is built even after a failed download; each row shows the
					// entry's name value.
					adapter = new SimpleAdapter(
							RecordItActivity.this, 
							((WhatsOn) getApplication()).getCategoryArrayList(), 
							R.layout.selectionrow, 
							new String[] { "name" }, 
							new int[] { R.id.selectionName }
					);
					 
					runOnUiThread(runInUIThread);
					
				}
				
				@Override
				public void interrupt() {
					super.interrupt();
					finish();
				}
				
			};
			thread.start();
		} catch(Exception e) {
	    	Log.e("RI-ERROR", this.getLocalClassName() + ": An error has occurred: " + e.getMessage());
	    	finish();
		}
		
	}  
	
	final Runnable runInUIThread = new Runnable() {

		public void run() {
			
			try {
				
				// True only after a failed download, so the toast appears just then; the adapter
				// is still set afterwards.
				if(threadInterrupted) {
					Toast.makeText(RecordItActivity.this, getResources().getString(R.string.error_general) + "\nPlease check network connection.", Toast.LENGTH_SHORT).show();
				}
				_showInUI();
				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private void _showInUI() {
		
		setListAdapter(adapter);
		// Moves the list back to the first row, also after a reload.
		setSelection(0);

	}  
	
	private String getRegionId() {
		
		String regionId;
		SharedPreferences tempPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to the default region resource when the user has not chosen one.
		regionId = tempPref.getString("region", getResources().getString(R.string.default_region));
		return regionId;
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Each row is a map with at least name and genreid keys; the cast assumes that type.
		LinkedHashMap<String,String> clickedItem = (LinkedHashMap<String,String>) l.getItemAtPosition(position);

		Intent intent = new Intent(this, ShowChannelList.class);
		
		Bundle bundle = new Bundle();
		bundle.putString("categoryId", clickedItem.get("genreid"));
		bundle.putString("categoryName", clickedItem.get("name"));
		// The values travel in a bundle stored under EXTRA_INTENT, so the channel list must read
		// them from there.
		intent.putExtra(Intent.EXTRA_INTENT, bundle);
		
		startActivityForResult(intent, 10);

	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 0, 0, "Settings").setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, 1, 0, "Search(Upgrade)").setIcon(android.R.drawable.ic_menu_search);
        menu.add(0, 2, 0, "Help").setIcon(android.R.drawable.ic_menu_help);
        menu.add(0, 3, 0, "About").setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(0, 4, 0, "Upgrade!").setIcon(android.R.drawable.ic_menu_more);
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 0:
            // Captured just before settings open so onActivityResult can tell whether the region
            // changed.
            tempRegion = getRegionId();
            Intent setIntent = new Intent(this, ShowSettings.class);
            Bundle settingsBundle = new Bundle();
            // allowRegion lets the settings screen offer the region choice.
            settingsBundle.putBoolean("allowRegion", true);
            setIntent.putExtra(Intent.EXTRA_INTENT, settingsBundle);
        	startActivityForResult(setIntent, 30);
        	return true; 
        // Items 1 and 4 both show the upgrade dialog.
        case 1:
        	doUpgradePopup();
        	return true;
        case 2:
        	doPopup(R.layout.helptextcategories, "Help");
        	return true;
        case 3:
        	doPopup(R.layout.abouttext, "About Whats On");
        	return true;
        case 4:
        	doUpgradePopup();
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void doPopup(int layId, String title) {
    	
    	LayoutInflater factory = LayoutInflater.from(this);
		View textEntryView = factory.inflate(layId, null);
		
    	dialogPopup = new AlertDialog.Builder(this)
        .setTitle(title)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setView(textEntryView)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .show();
    	
    }
    
    private void doUpgradePopup() {
    	
    	LayoutInflater factory = LayoutInflater.from(this);
		View textEntryView = factory.inflate(R.layout.upgradetext, null);
		
    	dialogPopup = new AlertDialog.Builder(this)
        .setTitle("Upgrade to Record It")
        .setIcon(R.drawable.recordit)
        .setView(textEntryView)
        .setPositiveButton("YES Upgrade!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Opens a market search for the package name held in resources.
            	Intent upgradeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + getResources().getString(R.string.packageString)));
            	startActivity(upgradeIntent);
            }
        })
        .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .show();
    	
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Code 10 is the channel list: result 1 closes this screen too and passes 1 to its caller,
		// while 30 and 31 show transfer and general error toasts.
		if(requestCode == 10) {
			switch(resultCode) {
			
			case 1:
				setResult(1);
				finish();
				break;
			case 30:
				Toast.makeText(this, getResources().getString(R.string.error_transfer), Toast.LENGTH_SHORT).show();
				break;
			case 31:
				Toast.makeText(this, getResources().getString(R.string.error_general), Toast.LENGTH_SHORT).show();
				break;
				
			}
		} else if(requestCode == 30) {
			
			Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show();
			// Any return from settings counts as saved; only a changed region clears the list and
			// fetches categories again, so reopening and saving the same region keeps the current
			// list.
			if(!tempRegion.equals(getRegionId())) {
				adapter = null;
				setListAdapter(adapter);
				getCategoriesChannelsThread();
			}
				
		}
	}

	/**
	 * Runs on the background thread: it posts the region to the init URL, reads the whole reply as
	 * text and parses the JSON into the application's initMap. Any exception, including a final
	 * error status, sets threadInterrupted and interrupts the current thread.
	 */
	private void getCategoriesChannels() {
		
		HttpResponse response;
		HttpEntity entity = null;
		String region = getRegionId();
		
		try {
			
			int count = 0;
			// Retries only on status codes of 400 and above; an exception from execute jumps
			// straight to the catch block. With httpRetry at 3 and a server answering 503 each
			// time, count goes 1, 2, 3 and the third failure throws HTTP Status: 503.
			while (count < httpRetry) {
			
				DefaultHttpClient client = new DefaultHttpClient();
	    		client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				//Sets the user agent
				client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, getResources().getString(R.string.user_agent));
				// Turned off so the form body goes out with the headers instead of waiting for a
				// 100 Continue reply.
				client.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
	
				HttpPost post = new HttpPost(getResources().getString(R.string.INIT_URL));
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(
						new BasicNameValuePair("providerId", "0"));
				// The region must hold an underscore: a region of 12_3 sends bouquetId 12 and
				// subbouquetId 3, while one without an underscore makes index 1 fail and ends in
				// the catch block.
				nameValuePairs.add(
						new BasicNameValuePair("bouquetId", region.split("_")[0]));
				nameValuePairs.add(
						new BasicNameValuePair("subbouquetId", region.split("_")[1]));
				nameValuePairs.add(
						new BasicNameValuePair("siteId", "1"));
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
	
				//Spaces in the cookie value are sent as %20 rather than +
				post.setHeader("Cookie", "epg_channelPrefs=" + URLEncoder.encode("data = {\"provider\": \"0\", \"packages\": [], \"region\": \"" + region + "\"}", "ISO-8859-1").replaceAll("[+]", "%20") + ";");
				
				response = client.execute(post);
				entity = response.getEntity();

				int statusCode = response.getStatusLine().getStatusCode();
				// Any status below 400, redirects included, is accepted as success.
				if(statusCode < 400) {
					break;
				} else {
					count++;
					Log.d("RI-DEBUG", "Http attempt " + count + " failed");
					if(count >= httpRetry) {
						throw new Exception("HTTP Status: " + statusCode);
					}
				}
			}
						
			// After the loop entity belongs to the last response, which had a status below 400.
			InputStream is = entity.getContent();
			Reader reader = new InputStreamReader(is);
			// Reads in 16 KB chunks until read returns -1 at the end of the stream.
			char[] chars = new char[16 * 1024];
			StringBuffer buf = new StringBuffer();
			int len;
			while ((len = reader.read(chars)) > 0) {
			  buf.append(chars, 0, len);
			}
			String json = buf.toString();
			
			JsonFactory f = new JsonFactory();
			((WhatsOn) getApplication()).initMap = new JavaTypeMapper().read(f.createJsonParser(new StringReader(json)));
		} catch (Exception e) {
			Log.e("RI-ERROR", this.getLocalClassName() + ": An error has occurred during data transfer: " + e.getMessage());
			threadInterrupted = true;
			// Thread.currentThread() here is the download thread, so this calls its interrupt
			// override, which finishes the activity.
			Thread.currentThread().interrupt();
		}
		
	}
	
}
