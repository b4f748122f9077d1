package uk.co.ralrotix.android.whatson;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Builds the labels and date keys for today and the six days after it, in the default locale and
 * time zone.
 */
public class DateManager {
	
	public DateManager() {
		
	}
	
	public String [][] getDateList() {
		
		// Row 0 holds the display text, row 1 the date key, for the next 7 days
		String [][] tempDate = new String [2][7];
		String nice, dateKey, dayName, monthName;
		
		String [] tempDays = new DateFormatSymbols().getWeekdays();
		String [] tempMonth = new DateFormatSymbols().getMonths();
		
		// Calendar uses it's own daysOfWeek period
		// It seems to think MONDAY is 2 and not 1
		Calendar day = Calendar.getInstance();
		
		for(int i = 0; i < 7; i++) { 
		    // Key is four-digit year, two-digit month and day, then "0000": always 12 characters.
		    dateKey = String.format("%1$tY%1$tm%1$td0000", day);
		    
		    // getWeekdays() is indexed 1 to 7 like DAY_OF_WEEK, with index 0 empty; a name shorter
		    // than three characters is kept whole.
		    dayName = tempDays[day.get(Calendar.DAY_OF_WEEK)];
		    monthName = tempMonth[day.get(Calendar.MONTH)];
		    nice = dayName.substring(0, Math.min(3, dayName.length())) + " ";
		    nice += day.get(Calendar.DAY_OF_MONTH) + " ";
		    nice += monthName.substring(0, Math.min(3, monthName.length()));

		    tempDate[0][i] = nice;
		    tempDate[1][i] = dateKey;

		    // Adding one day rolls over month and year ends.
		    day.add(Calendar.DATE, 1);
		}
		return tempDate;
	}

}
