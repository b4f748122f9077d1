/*
 * Shows one programme's details, passed in a bundle under the intent's EXTRA_INTENT, with a custom
 * title bar holding the channel name and logo, plus a banner ad and an interstitial ad. onCreate
 * fills the text views from the bundle and makes the IMDB line open its link in a browser when one
 * is given. The record button and the calendar and upgrade menu items all lead to the upgrade
 * dialog. Three finish buttons show the interstitial if it has loaded, then end the activity with
 * result 1, 2 or 3 for the caller to act on, and any setup failure ends it with result 31 instead.
 */
package uk.co.ralrotix.android.whatson;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashSet;
import java.util.Set;

/**
 * It shows the detailed program description, parental rating, and a record button.
 * Tapping the record button shows the upgrade popup.
 *
 */
public class ShowProgrammeDesc extends Activity {
	
	private String channelId;
	private String channelName;
	/**
	 * The "" defaults are replaced by null when the bundle lacks a key, because Bundle.getString
	 * returns null for a missing key.
	 */
	private String progName = "";
	private String progDesc = "";
	private String progPRating = "";
	private String progSound = "";
	private String progIMDBLink = "";

	/**
	 * Full-screen ad loaded in onCreate and shown, if it is ready, just before any finish button
	 * closes the activity.
	 */
	private InterstitialAd interstitial;

	private Button recordButton;
	
	/**
	 * The latest dialog shown, kept so onPause can dismiss it. Each popup replaces it.
	 */
	private AlertDialog dialogPopup = null;
	/**
	 * Created with the activity, so the title logo can be looked up during onCreate.
	 */
	private LogoManager lm = new LogoManager();
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// This call must come before setContentView, because Android accepts window features only
    	// before content is set. setFeatureInt later supplies the title layout.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	
    	try {
    		
    		setContentView(R.layout.programmedesc);
    		AdView adView = new AdView(this);
    		adView.setAdSize(AdSize.BANNER);
    		adView.setAdUnitId(getResources().getString(R.string.ad_unit_ban));

    		// Uses a separate ad unit from the banner. Both loads below share one request.
    		interstitial = new InterstitialAd(this);
    	    interstitial.setAdUnitId(getResources().getString(R.string.ad_unit_int));
    	    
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
    		adView.loadAd(adRequest);	
    	    // Loading starts now so the ad may be ready when a finish button is tapped. If it is
    	    // not ready, the buttons finish without it.
    	    interstitial.loadAd(adRequest);
    	    
	    	Intent i = getIntent();
	    	if (i != null) {
	    		
	    		Bundle myData = i.getBundleExtra(Intent.EXTRA_INTENT);
	    		
	    		// Without the bundle, the title and texts stay unset and the record button does
	    		// nothing, but the finish buttons below are still wired.
	    		if (myData != null) {

	        		channelId = myData.getString("channelId");
	        		channelName = myData.getString("channelName");
	        		progName = myData.getString("progName");
	        		progDesc = myData.getString("progDesc");
	        		progSound = myData.getString("progSound");
	        		progPRating = myData.getString("progPRating");
	        		progIMDBLink = myData.getString("progIMDBLink");
        	    	
	        		// Called after setContentView so the channeltitle views exist for the
	        		// findViewById calls that follow.
	        		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.channeltitle);
	        	    TextView appName = (TextView)findViewById(R.id.titleText);
	        	    appName.setText(getResources().getString(R.string.app_name) + " - " + channelName);            	
	        	    ImageView channelImage = (ImageView)findViewById(R.id.titleLogo);  	            	    
	        	    channelImage.setImageResource(lm.getLogoResId(channelId));
	   		            		
	        	    // Sort the record button.
	        	    recordButton = (Button)findViewById(R.id.buttonRecord);
	        	    
	        		TextView t = (TextView)findViewById(R.id.channelName);	        		
	        		t.setText(channelName);
	        		
	        		t = (TextView)findViewById(R.id.progName);
	        		t.setText(progName);
	
	        		t = (TextView)findViewById(R.id.progTime); 
	        		t.setText(myData.getString("progTime"));
	
	        		t = (TextView)findViewById(R.id.progDesc);
	        		t.setText(progDesc);
	
	        		t = (TextView)findViewById(R.id.progSound); 
	        		// A missing "progSound" or "progPRating" key shows as the text null after the
	        		// label, through string concatenation.
	        		t.setText("Sound: "+progSound);
	
	        		t = (TextView)findViewById(R.id.progPRating); 
	        		t.setText("Parental Rating: "+ progPRating);
	        		
	        		// An absent "progIMDBLink" key leaves the field null, so this call throws and
	        		// the catch block ends the activity with result 31. An empty string leaves the
	        		// link line untouched and not clickable.
	        		if (!progIMDBLink.equals("")) {
	        			
		        		t = (TextView)findViewById(R.id.progIMDBLink); 
		        		t.setText("Tap for\nIMDB Link");
		        		t.setOnClickListener(new View.OnClickListener() {
					    public void onClick(View view) {
		            		
			            	 // Start a web browser with the IMDB url.
			                 Intent i0 = new Intent(Intent.ACTION_VIEW, Uri.parse(progIMDBLink));
			                 // The link string is parsed as given and opened by any app that
			                 // handles ACTION_VIEW for it.
			                 startActivity(i0);      
		        		}});
	        		}
	        		
	        		// The record button only offers the upgrade and does not record anything.
	        		recordButton.setOnClickListener(new View.OnClickListener() {
				    public void onClick(View view) {
				            	
								// Show the upgrade popup.
								doUpgradePopup();
	        		}});	        		
	        		
	    		}
	    	}
	    	
	    	// Add the button click actions.
	    	final Button finishButtonAll = (Button)findViewById(R.id.buttonFinishAll);
	    	// All three finish buttons share one shape: show the interstitial only if it has
	    	// loaded, then set the result and finish. Finishing therefore never waits for an ad.
	    	finishButtonAll.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	if (interstitial.isLoaded()) {
	                    interstitial.show();
	                  }
	                // Return result '1', to do a finish all.
	                ShowProgrammeDesc.this.setResult(1);
	                ShowProgrammeDesc.this.finish();                     	
	            }});
	    	
	    	final Button finishButtonToMain = (Button)findViewById(R.id.buttonFinishToMain);
	    	finishButtonToMain.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			            	if (interstitial.isLoaded()) {
			                    interstitial.show();
			                  }
				            	// Return result '2', to return to main.
				                ShowProgrammeDesc.this.setResult(2);
				                ShowProgrammeDesc.this.finish();                     	
			            	}});	    	
	    	
	    	final Button finishButtonToList = (Button)findViewById(R.id.buttonFinishToList);
	    	finishButtonToList.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	if (interstitial.isLoaded()) {
	                    interstitial.show();
	                  }
	                // Return result '3', to return to list.
	                ShowProgrammeDesc.this.setResult(3);
	                ShowProgrammeDesc.this.finish();                     	
	            }});
    	} catch (Exception e) {
    		// The error is logged with the class name and turned into result 31. finish then
    		// returns control to the caller.
    		Log.e("RI-ERROR", this.getLocalClassName() + ": An error has occurred: " + e.getMessage());
    		setResult(31);
    		this.finish();      	
    	} 
    }

    /**
     * Override of the pause listener
     */
    protected void onPause() {
        // Dismissing here stops an open dialog from staying attached to a window that is going
        // away.
        if (dialogPopup != null) {
    	  	dialogPopup.dismiss();
        }
        super.onPause();
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {

    	super.onCreateOptionsMenu(menu);
        	
        // Ids 0 to 3 match the switch in onOptionsItemSelected, where 0 and 3 lead to the same
        // upgrade dialog.
        menu.add(0, 0, 0, "Cal Reminder(Upgrade)").setIcon(android.R.drawable.ic_menu_my_calendar);
        menu.add(0, 1, 0, "Help").setIcon(android.R.drawable.ic_menu_help);
        menu.add(0, 2, 0, "About").setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(0, 3, 0, "Upgrade!").setIcon(android.R.drawable.ic_menu_more);
        return true;
    }    
    
    /**
     * Override of the options menu listener
     */ 
    public boolean onOptionsItemSelected(MenuItem item) {

    	boolean itemClicked = true;
    	
    	switch (item.getItemId()) {
    	
    	    case 0:                    	
    			// Show the upgrade popup.
    	    	doUpgradePopup();
    	    	
    			break;
    			
       	    case 1:                    	
    	    	doPopup(R.layout.helptextprogdesc, "Help");
    			break;
    			
       	    case 2:                    	
    	    	doPopup(R.layout.abouttext, "About Whats On");
       			break;
       			
       	    case 3:                    	
    	    	// Show the upgrade popup.
    	    	doUpgradePopup();
       			break;       			
       			
    	     default:
    	     	// Other ids go to the parent, and its answer is returned.
    	     	itemClicked = super.onOptionsItemSelected(item);
    	     	break;
    	} 		
    	
     	return(itemClicked);   	
    }  
    
    /**
     * Inflates the given layout as the body of an information dialog. The empty OK listener is
     * enough because the button closes the dialog itself.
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
    
	/**
	 * Offers the upgrade. The positive button opens a market: search for the package named by
	 * R.string.packageString, and the negative button only closes the dialog.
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
}
