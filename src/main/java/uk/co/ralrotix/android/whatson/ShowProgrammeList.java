/*
 * Shows one channel's programme listings for a chosen day out of seven, fetched from a web
 * service, and opens a detail screen for a tapped programme. onCreate reads the channel from the
 * launching intent, labels seven day buttons from DateManager's date list and calls restoreMe.
 * restoreMe either reuses a list kept across a configuration change or starts a background fetch.
 * The fetch thread posts a form request, parses the JSON reply into the shared WhatsOn
 * application's progMap, builds an adapter from getProgrammeArrayList and hands it to the UI
 * thread. Failures set result 30 or 31 and finish; onActivityResult turns the same codes into
 * toasts when a child screen returns them.
 */
package uk.co.ralrotix.android.whatson;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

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
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.JavaTypeMapper;

public class ShowProgrammeList extends ListActivity {
	
	private DateManager dm = new DateManager();
	private LogoManager lm = new LogoManager();

	private String channelId;
	private String channelName;
	/**
	 * Row 0 holds the display text for each of the seven days and row 1 the value sent as "time"
	 * in the request, both indexed by daySelectedIndex.
	 */
	private String[][] dateListArray = null;
	/**
	 * Adapter for the current day. It stays null until a fetch finishes or one is restored, and
	 * restoreMe checks exactly that.
	 */
	private ListAdapter adapter = null;
	private Button buttonDay0;
	private Button buttonDay1;
	private Button buttonDay2;
	private Button buttonDay3;
	private Button buttonDay4;
	private Button buttonDay5;
	private Button buttonDay6;
	private TextView textChannel;
	
	/**
	 * The last help, about or upgrade dialog, kept so onPause can dismiss it.
	 */
	private AlertDialog dialogPopup = null;
	/**
	 * Index 0 to 6 of the day shown. It picks the button to disable, the heading text and the date
	 * that getProgrammeList sends.
	 */
	private int daySelectedIndex = 0;
	/**
	 * The listing thread started last. Only its list is shown; set and read on the UI thread.
	 */
	private Thread listThread;
	
	/**
	 * Number of HTTP attempts getProgrammeList makes before giving up.
	 */
	private int httpRetry = 3;
	/**
	 * Genre value that getIMDBLink compares against a programme's "genre" entry.
	 */
	private String movieGenre = "6";
	
	private InterstitialAd interstitial;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView. The custom title layout itself is set later,
		// and only when channel data is present.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		try 
		{
			setContentView(R.layout.programmelist);
			
			// Create the ad
			AdView adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(getResources().getString(R.string.ad_unit_ban)); 
				
			// Create and define the full page ad
		    interstitial = new InterstitialAd(this);
		    interstitial.setAdUnitId(getResources().getString(R.string.ad_unit_int));
		    interstitial.setAdListener(new AdListener() 
		    {
		    	// Loads a fresh ad once one is closed, so the next day tap has one ready to show.
		    	public void onAdClosed(){requestNewInterstitial();}
		    });
		      
		    // Add the new ad to the activity
			LinearLayout layout = (LinearLayout)findViewById(R.id.ad);
			layout.addView(adView);

			// Create an ad request
			AdRequest adRequest = new AdRequest.Builder().build();
			
			// Keywords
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
			
			// Start loading the ad in the background
			adView.loadAd(adRequest);
			interstitial.loadAd(adRequest);
			
			
			// Set the channel name in the title
			Intent i = getIntent();
			if (i != null)
			{
				// The caller packs channelId and channelName into a Bundle stored under
				// EXTRA_INTENT.
				Bundle myData = i.getBundleExtra(Intent.EXTRA_INTENT);
				if (myData != null)
				{
					channelId = myData.getString("channelId");
					channelName = myData.getString("channelName");
					
					getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.channeltitle);
					((TextView)findViewById(R.id.titleText)).setText(getResources().getString(R.string.app_name) + " - " + channelName);
					((ImageView)findViewById(R.id.titleLogo)).setImageResource(lm.getLogoResId(channelId));
					
	        		// Get the date list
					dateListArray = dm.getDateList();
	        		
					// Link to the screen widgets
					textChannel = (TextView)findViewById(R.id.channelName);
					buttonDay0 = (Button)findViewById(R.id.buttonDay0);
					// Each button shows the first two characters of the date text's first word
					// over its second word; text beginning "Monday 12" gives "Mo" above "12".
					buttonDay0.setText(dateListArray[0][0].split(" ")[0].substring(0, 2) + "\n" + dateListArray[0][0].split(" ")[1]);
					buttonDay1 = (Button)findViewById(R.id.buttonDay1);
					buttonDay1.setText(dateListArray[0][1].split(" ")[0].substring(0, 2) + "\n" + dateListArray[0][1].split(" ")[1]);
					buttonDay2 = (Button)findViewById(R.id.buttonDay2);
					buttonDay2.setText(dateListArray[0][2].split(" ")[0].substring(0, 2) + "\n" + dateListArray[0][2].split(" ")[1]);
					buttonDay3 = (Button)findViewById(R.id.buttonDay3);
					buttonDay3.setText(dateListArray[0][3].split(" ")[0].substring(0, 2) + "\n" + dateListArray[0][3].split(" ")[1]);
					buttonDay4 = (Button)findViewById(R.id.buttonDay4);
					buttonDay4.setText(dateListArray[0][4].split(" ")[0].substring(0, 2) + "\n" + dateListArray[0][4].split(" ")[1]);
					buttonDay5 = (Button)findViewById(R.id.buttonDay5);
					buttonDay5.setText(dateListArray[0][5].split(" ")[0].substring(0, 2) + "\n" + dateListArray[0][5].split(" ")[1]);
					buttonDay6 = (Button)findViewById(R.id.buttonDay6);
					buttonDay6.setText(dateListArray[0][6].split(" ")[0].substring(0, 2) + "\n" + dateListArray[0][6].split(" ")[1]);

					// Add button listeners
					buttonDay0.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {doDayButtonClick(0);}});
					buttonDay1.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {doDayButtonClick(1);}});
					buttonDay2.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {doDayButtonClick(2);}});
					buttonDay3.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {doDayButtonClick(3);}});
					buttonDay4.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {doDayButtonClick(4);}});
					buttonDay5.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {doDayButtonClick(5);}});
					buttonDay6.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {doDayButtonClick(6);}});
											
					// Restore the activity if need be
					restoreMe();
				}
			}

			// Show the selected date
			textChannel.setText(dateListArray[0][daySelectedIndex]);		
		} 
		catch (Exception e) 
		{
			Log.e("RI-ERROR", getLocalClassName() + ": An error has occurred: " + e.getMessage());
			// 31 is the general-error code, the same one onActivityResult maps to error_general.
			setResult(31);
			finish();
		}
	}
	
	private void requestNewInterstitial() 
	{
		AdRequest adRequest = new AdRequest.Builder().build();
	    interstitial.loadAd(adRequest);
	}
	
	
	/**
	 * The list is cleared at once so the previous day's programmes are not shown while loading.
	 * daySelectedIndex is set before the fetch starts, because the fetch thread reads it to choose
	 * the date to request.
	 */
	private void doDayButtonClick(int buttonIndex)
	{
		// Show the full page ad
	    if (interstitial.isLoaded()) 
	    	interstitial.show();

		// Disable the selected day's button and enable the others
		setButtons(buttonIndex);
		
		// Set the list data to null
		setListAdapter(null);

		// Save the selected date index
		daySelectedIndex = buttonIndex;
		
		// Show the selected date
		textChannel.setText(dateListArray[0][daySelectedIndex]);
		
		// Get the data and display
		getProgrammeListThread();
	}
	
	/**
	 * Disables only the selected day so it cannot be tapped again; index 3 leaves buttons 0 to 2
	 * and 4 to 6 enabled.
	 */
	private void setButtons(int selectedIndex)
	{
		buttonDay0.setEnabled(selectedIndex != 0);
		buttonDay1.setEnabled(selectedIndex != 1);
		buttonDay2.setEnabled(selectedIndex != 2);
		buttonDay3.setEnabled(selectedIndex != 3);
		buttonDay4.setEnabled(selectedIndex != 4);
		buttonDay5.setEnabled(selectedIndex != 5);
		buttonDay6.setEnabled(selectedIndex != 6);
	}
	
	
	/**
	 * Keeps the current adapter and day across a configuration change; restoreMe reads them back
	 * through getLastNonConfigurationInstance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return new ProgListObj(getListAdapter(), daySelectedIndex);
	}
	
	@Override
	protected void onPause() 
	{
		// Dismiss any open dialog before pausing
		if (dialogPopup != null) dialogPopup.dismiss();
		super.onPause();
	} 
	
	/**
	 * Restores the retained day and adapter when present, and otherwise keeps day 0 and a null
	 * adapter. It then either redraws the kept list or fetches a new one.
	 */
	private void restoreMe()
	{
		if (getLastNonConfigurationInstance() != null)
		{
			// Get data saved on destroy
			ProgListObj retainObj = (ProgListObj)getLastNonConfigurationInstance();
			// Restore the saved date index
			daySelectedIndex = retainObj.daySelectedIndex;
			// Restore the saved adapter
			adapter = retainObj.adapter;
		}
		// Set the buttons correctly
		setButtons(daySelectedIndex);
						
		// Get the data if not just restored
		if (adapter == null)
			getProgrammeListThread();
		else
			_showInUI();
	}

	
	/**
	 * Each call starts a new thread and makes it listThread. An earlier thread that is still
	 * running is not stopped, but its result is ignored.
	 */
	private void getProgrammeListThread()
	{
		try
		{
			// Start the thread to get the list; interrupting it closes the activity
			listThread = new Thread()
			{
				@Override
				public void run()
				{
					// Captured so the UI-thread check can compare this thread with the latest one.
					final Thread fetch = this;
					final ListAdapter dayAdapter;
					// One fetch at a time, so the progMap read here is the one this thread stored
					synchronized (getApplication())
					{
						// On failure this finishes the activity through the overridden interrupt.
						// The thread still goes on and builds an adapter from whatever progMap
						// then holds, or from the placeholder row if progMap is null.
						getProgrammeList();
						// The "start", "title" and "shortDesc" values of each programme map fill
						// the three row views in that order.
						dayAdapter = new SimpleAdapter(ShowProgrammeList.this, ((WhatsOn)ShowProgrammeList.this.getApplication()).getProgrammeArrayList(), R.layout.proglistrow, new String[] {"start", "title", "shortDesc"}, new int[] {R.id.progTime, R.id.progName, R.id.progDescription});
					}
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							// Only the fetch for the latest day tap is shown
							if (fetch != listThread) return;
							adapter = dayAdapter;
							// Runs the shared display step directly, since this Runnable is
							// already on the UI thread.
							runInUIThread.run();
						}
					});
				}

				// getProgrammeList calls interrupt on the current thread after a failed transfer.
				// Because this method is overridden, that call also finishes the activity.
				@Override
				public void interrupt()
				{
					super.interrupt();
					finish();
				}
			};
			listThread.start();
		}
		catch (Exception e)
		{
			Log.e("RI-ERROR", getLocalClassName() + ": An error has occurred: " + e.getMessage());
			setResult(31);
			finish();
		}
	}

    /**
     * Shared display step for fetched lists. An exception while showing is printed and not passed
     * on, so the screen stays open.
     */
    final Runnable runInUIThread = new Runnable() 
    {
    	@Override
        public void run() 
        {
    		try
    		{
    			_showInUI();
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
        }
    };
    
    /**
     * Refreshes the day heading, installs adapter and scrolls back to the first programme.
     */
    private void _showInUI()
    {
		textChannel.setText(dateListArray[0][daySelectedIndex]);
        setListAdapter(adapter);
        setSelection(0);
    }
    
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
    	// Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
    	menu.add(0, 0, 0, "Help").setIcon(android.R.drawable.ic_menu_help);
    	menu.add(0, 1, 0, "About").setIcon(android.R.drawable.ic_menu_info_details);
    	menu.add(0, 2, 0, "Upgrade!").setIcon(android.R.drawable.ic_menu_more);
    	return true;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
        case 0:
        	doPopup(R.layout.helptextproglist, "Help");
	        return true;
        case 1:
        	doPopup(R.layout.abouttext, "About Whats On");
	        return true;
        case 2:
        	doUpgradePopup();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Shows a layout in an OK-only dialog and keeps it in dialogPopup so onPause can close it.
     */
    private void doPopup(int layout, String title)
    {
        // Load popup layout
        View popupView = LayoutInflater.from(this).inflate(layout, null);

        // Launch popup using builder class for dialog
        dialogPopup = new AlertDialog.Builder(this)
        .setTitle(title)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setView(popupView)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() 
        {
            // Nothing to do here; an AlertDialog button closes the dialog by itself.
            public void onClick(DialogInterface dialog, int item)
            {
            }
        })
        .show();
    }

    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// 10 is the request code used when opening the programme description.
    	if (requestCode == 10)
    	{
    		// Job done
    		switch (resultCode)
    		{
    		// Results 1 and 2 are passed on to this screen's caller, and this screen closes too.
    		case 1:
    			setResult(1);
    			finish();
    			break;
    		case 2:
    			setResult(2);
    			finish();
    			break;
    		case 30: // Data transfer error
    			Toast.makeText(this, getResources().getString(R.string.error_transfer), Toast.LENGTH_SHORT).show();
    			break;
    		case 31: // General error
    			Toast.makeText(this, getResources().getString(R.string.error_general), Toast.LENGTH_SHORT).show();
    			break;
    		} 
    	}
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
    	super.onListItemClick(l, v, position, id);
    	// Each row is a programme map from getProgrammeArrayList. "sound" and "parentalrating" are
    	// nested maps whose "v" entries are passed on.
    	@SuppressWarnings("unchecked")
		LinkedHashMap<String, Object> progData = (LinkedHashMap<String, Object>)l.getItemAtPosition(position);
    	@SuppressWarnings("unchecked")
		LinkedHashMap<String, Object> progSound = ((LinkedHashMap<String, Object>)progData.get("sound"));
    	@SuppressWarnings("unchecked")
		LinkedHashMap<String, Object> progPRating = ((LinkedHashMap<String, Object>)progData.get("parentalrating"));
    	
    	// Programme description
    	Intent myIntent = new Intent(this, ShowProgrammeDesc.class);
		Bundle data = new Bundle();
		data.putString("channelName", channelName);
    	data.putString("channelId", channelId);
    	data.putString("progName", (String)progData.get("title"));
    	data.putString("eventId", (String)progData.get("eventid"));
    	// The selected day's display text followed by the formatted clock time, such as "7:05pm".
    	data.putString("progTime", dateListArray[0][daySelectedIndex] + " " + progData.get("start"));
    	// "startMillisec" is the raw start that getProgrammeList's reader kept before "start" was
    	// reformatted. parseLong throws if it is absent.
    	data.putLong("progStartLong", Long.parseLong((String)progData.get("startMillisec")));
    	data.putString("progDesc", (String)progData.get("shortDesc"));
    	data.putString("progSound", (String)progSound.get("v"));
    	data.putString("progPRating", (String)progPRating.get("v"));
    	// Empty unless the programme's genre equals movieGenre.
    	data.putString("progIMDBLink", getIMDBLink((String)progData.get("genre"), (String)progData.get("title"), (String)progData.get("shortDesc")));
		myIntent.putExtra(Intent.EXTRA_INTENT, data);
		startActivityForResult(myIntent, 10);
    }


    
    /**
     * Returns a search link only when the genre equals movieGenre, and an empty string otherwise.
     * The title is URL-encoded, spaces becoming '+', so "Big Film" ends the link with "+Big+Film".
     */
    @SuppressWarnings("deprecation")
    private String getIMDBLink(String progGenre, String progName, String progDesc)
    {
    	String linkString = "";
    	if (movieGenre.equals(progGenre)) linkString = "http://www.google.co.uk/search?hl=en&q=site:+imdb.com+" + URLEncoder.encode(progName);
    	return linkString;
    }
    
 
	/**
	 * Posts the channel and selected date to the listing URL, retrying on error statuses, and
	 * stores the parsed reply in WhatsOn.progMap for getProgrammeArrayList to read. It runs on the
	 * fetch thread while that thread holds the application lock.
	 */
	private void getProgrammeList()
    {
    	String dateString = dateListArray[1][daySelectedIndex];
    	HttpEntity entity = null;
    	
    	try
    	{
    		// A status below 400 stops the loop; otherwise the next attempt uses a new client. If
    		// all three attempts return 500, the third one throws "HTTP Status: 500".
    		for (int i = 0; i < httpRetry; i++)
    		{
				@SuppressWarnings("deprecation")
	        	DefaultHttpClient httpClient = new DefaultHttpClient();
				
				// Set the protocol version
		    	httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		    	httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, getResources().getString(R.string.user_agent));
		    	httpClient.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		    	
		    	HttpPost httpPost = new HttpPost(getResources().getString(R.string.LISTING_URL));
		    	
		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    	nameValuePairs.add(new BasicNameValuePair("channels", channelId));
		    	nameValuePairs.add(new BasicNameValuePair("time", dateString));
		    	nameValuePairs.add(new BasicNameValuePair("dur", "1440"));
		    	nameValuePairs.add(new BasicNameValuePair("detail", "2"));
		    	nameValuePairs.add(new BasicNameValuePair("siteId", "1"));
		    	// Sent as a UTF-8 form body.
		    	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		    	
				HttpResponse response = httpClient.execute(httpPost);
				entity = response.getEntity();
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode < 400) break;
				Log.d("RI-DEBUG", "Http attempt " + (i+1) + " failed");
				// Only the last failed attempt throws; earlier ones just log and retry.
				if (i + 1 >= httpRetry) throw new Exception("HTTP Status: " + statusCode);
    		}
			
	    	// A Simple JSON Response Read
		  	InputStream is = entity.getContent();

		  	// Get JSON data as a string
			Reader r = new InputStreamReader(is);
			int n = 0;
			// 2 << 13 is 16384 chars per read. The loop ends when read returns -1 at the end of
			// the stream.
			char[] c = new char[2 << 13];
			StringBuffer sb = new StringBuffer();
			while ((n = r.read(c)) > 0) sb.append(c, 0, n);
			String dataString = sb.toString();
			
    		// Parse the data
			JsonFactory jsonFactory = new JsonFactory();
			// JavaTypeMapper turns the JSON into nested maps and lists. getProgrammeArrayList
			// expects the top object to hold "channels" with a "program" list.
			JsonParser jp = jsonFactory.createJsonParser(new StringReader(dataString));
    		((WhatsOn)getApplication()).progMap = new JavaTypeMapper().read(jp);
      	}
    	catch (Exception e)
    	{
   			Log.e("RI-ERROR", getLocalClassName() + ": An error has occurred during data transfer: " + e.getMessage());
  			// 30 is the transfer-error code. Interrupting the current thread runs the fetch
  			// thread's overridden interrupt, which finishes the activity.
  			setResult(30);
      		Thread.currentThread().interrupt();
    	}
    }

    /**
     * Offers the upgrade: YES opens a market search for the package named in packageString, and No
     * just closes the dialog. The dialog is kept in dialogPopup so onPause can dismiss it.
     */
    private void doUpgradePopup()
    {
        // Load upgrade popup layout
        View popupView = LayoutInflater.from(this).inflate(R.layout.upgradetext, null);

        // Set the upgrade buttons
        DialogInterface.OnClickListener upgradeY = new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int item)
            {
            	Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + getResources().getString(R.string.packageString)));
        		startActivity(myIntent);
            }
        };
        DialogInterface.OnClickListener upgradeN = new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int item)
            {
            }
        };
        
        // Launch popup using builder class for dialog
        dialogPopup = new AlertDialog.Builder(this)
        .setTitle("Upgrade to Record It")
        .setIcon(R.drawable.recordit)
        .setView(popupView)
        .setPositiveButton("YES Upgrade!", upgradeY)
        .setNegativeButton("No thanks", upgradeN)
        .show();
    }
}
