/*
 * Application object holding the two parsed JSON trees that the screens share. initMap is read for
 * categories and channels; progMap is written by ShowProgrammeList's fetch and read by
 * getProgrammeArrayList. Each list getter casts into these generic maps and, when the tree is
 * null, returns a one-row placeholder saying "No data received". The channel lookups scan the
 * channel list for the first case-insensitive match. displayError is a shared helper that builds
 * an OK-only error dialog.
 */
package uk.co.ralrotix.android.whatson;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

public class WhatsOn extends Application {

	public Object initMap;
	public Object progMap;

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}

	@SuppressWarnings("unchecked")
	public ArrayList<LinkedHashMap<String, String>> getCategoryArrayList()
	{
		ArrayList<LinkedHashMap<String, String>> categoryList;
		if (initMap != null)
		{
			categoryList = (ArrayList<LinkedHashMap<String, String>>)((LinkedHashMap<String, Object>)initMap).get("epggenre");
		}
		else
		{
			// The placeholder rows use "name" for categories and programmes but "title" for
			// channels.
			categoryList = new ArrayList<LinkedHashMap<String,String>>();
			LinkedHashMap<String, String> category = new LinkedHashMap<String, String>();
			category.put("name", "No data received");
			categoryList.add(0, category);
		}
		return categoryList;
	}
    
	@SuppressWarnings("unchecked")
	public ArrayList<LinkedHashMap<String, String>> getChannelArrayList()
	{
		ArrayList<LinkedHashMap<String, String>> channelList;
		if (initMap != null)
		{
			channelList = (ArrayList<LinkedHashMap<String, String>>)((LinkedHashMap<String, Object>)initMap).get("channels");
		}
		else
		{
			channelList = new ArrayList<LinkedHashMap<String,String>>();
			LinkedHashMap<String, String> channel = new LinkedHashMap<String, String>();
			channel.put("title", "No data received");
			channelList.add(0, channel);
		}
		return channelList;
	}

	public String getChannelNameFromId(String channelId)
	{
		String name = "";
		// The first case-insensitive match wins, and "" is returned when there is none. A row with
		// no "channelid" entry, such as the placeholder, never matches.
		for (LinkedHashMap<String, String> c:getChannelArrayList())
		{
    		if (channelId.equalsIgnoreCase(c.get("channelid")))
    		{
    			name = c.get("title");
    			break;
    		}
		}
		return name;
	}

	/**
	 * Same first-match scan as getChannelNameFromId, keyed on "channelno", returning "" when
	 * nothing matches.
	 */
	public String getChannelNameFromNumber(String channelNo)
	{
		String name = "";
		for (LinkedHashMap<String, String> c:getChannelArrayList())
		{
    		if (channelNo.equalsIgnoreCase(c.get("channelno")))
    		{
    			name = c.get("title");
    			break;
    		}
		}
		return name;
	}

	/**
	 * Returns the "channelid" of the first row whose "channelno" matches, or "" when none does.
	 */
	public String getChannelIdFromNumber(String channelNo)
	{
		String id = "";
		for (LinkedHashMap<String, String> c:getChannelArrayList())
		{
    		if (channelNo.equalsIgnoreCase(c.get("channelno")))
    		{
    			id = c.get("channelid");
    			break;
    		}
		}
		return id;
	}

    
	@SuppressWarnings("unchecked")
	public ArrayList<LinkedHashMap<String, String>> getProgrammeArrayList()
	{
		ArrayList<LinkedHashMap<String, String>> progList;
		if (progMap != null)
		{
	    	// The programme list sits at progMap, then "channels", then "program".
	    	ArrayList<LinkedHashMap<String, String>> programmes = (ArrayList<LinkedHashMap<String, String>>) ((LinkedHashMap<String, LinkedHashMap<String, Object>>)progMap).get("channels").get("program");
	    	progList = new ArrayList<LinkedHashMap<String,String>>();
	    	for (LinkedHashMap<String, String> p:programmes)
	    	{
	    		// Skip programmes that have already finished
	    		if (!p.get("scheduleStatus").equalsIgnoreCase("finished"))
	    		{
	    			// The maps are changed in place. The raw millisecond "start" is copied to
	    			// "startMillisec", once, before "start" is replaced with the clock time.
	    			if (!p.containsKey("startMillisec")) p.put("startMillisec", p.get("start"));
	    			// On a second call for the same maps, "start" already holds the clock time,
	    			// and getTimeFromMillisec returns it unchanged.
	    			p.put("start", getTimeFromMillisec(p.get("start")));
	    			progList.add(p);
	    		}
			}
		}
		else
		{
			progList = new ArrayList<LinkedHashMap<String,String>>();
			LinkedHashMap<String, String> prog = new LinkedHashMap<String, String>();
			prog.put("name", "No data received");
			progList.add(0, prog);
		}
		return progList;
	}
	
	private String getTimeFromMillisec(String millisec)
	{
		// Values already formatted (ending in am/pm) are left as they are
		if (!millisec.endsWith("m"))
		{
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(Long.valueOf(millisec));
			// A start at local 19:05 becomes "7:05pm": %tl gives the hour without a leading zero,
			// %tM gives two-digit minutes and %tp gives a lowercase am or pm.
			millisec = String.format("%1$tl:%1$tM%1$tp", cal);
		}
		return millisec;
	}
	
    /**
     * Shows the dialog at once and returns it so the caller can dismiss it.
     */
    public AlertDialog displayError(Context context, String errMsg)
    {
    	return new AlertDialog.Builder(context).setTitle("Error").setMessage(errMsg).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("OK", new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int item)
    		{
    		}
    	}).show();
    }
}
