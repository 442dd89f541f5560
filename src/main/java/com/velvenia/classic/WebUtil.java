/*
 * Loads a programme schedule as XML over the network, parses it into ScheduleRecord objects, and
 * answers which programme is on now and how the schedule splits into days. loadTVSchedules fetches
 * the text through NetFix, escapes stray ampersands, runs the SAX handler RainTVSchedulerHandler,
 * then calls groupByDays. groupByDays parses each record's stamps and fills the day map and
 * per-record indexes. findNow and loadCurrentProgrammName read the parsed list. getInstance hands
 * out one shared instance holding that state, and the static loadedAt throttles reloads.
 */
package com.velvenia.classic;

import android.util.Log;
import android.util.Xml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WebUtil {
	
	/**
	 * Time of the last successful load in milliseconds, 0 before any. A reload is allowed once 20
	 * s have passed.
	 */
	private static long loadedAt = 0;
	private static WebUtil webDataLoader;
	private static String SCHEDULE_URL = "https://api.velvenia.tv/api/schedule/";
	private static String CURRENT_PROGRAM_NAME_URL = "https://velvenia.tv/export/current_program_name.txt";


	/**
	 * Parsed records, null until the first load parses. groupedByDays maps each DayName.fmt label,
	 * in first-seen order, to its "HH:mm /// title" lines.
	 */
	private List<ScheduleRecord> items;
	private LinkedHashMap<String, List<String>> groupedByDays;	

	public static WebUtil getInstance() {
		if(webDataLoader == null) {
			webDataLoader = new WebUtil();
		}
		return webDataLoader;
	}
	
 	/**
 	 * iday counts distinct day labels and recordIdx counts within a day. The loop bound reads the
 	 * field items, while the items inside the body is the day's list. Three records on day A, A, B
 	 * get groupIdx 0,0,1 and recordIdx 0,1,0.
 	 */
 	private void groupByDays() {
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		groupedByDays = new LinkedHashMap<String, List<String>>();
		int iday = -1;
		int recordIdx = -1;
		try {
			for(int i = 0; i < items.size(); i++) {
				ScheduleRecord rec = items.get(i);
				Date dt_start = parseDate(rec.start);
				Date dt_stop;
				try {
					dt_stop = parseDate(rec.stop);
				} catch (Exception e) {
					Log.e("RainTV", "Incorrect stop time", e);
					// Falling back to the start makes the record zero-length, so findNow's strict
					// bounds never select it.
					dt_stop = dt_start;
				}
				String strDay = DayName.fmt(dt_start);
				List<String> items = groupedByDays.get(strDay);
				if(items == null) {
					items = new ArrayList<String>();
					groupedByDays.put(strDay, items);
					recordIdx = 0;
					iday++;
				} else {
					recordIdx++;
				}
				items.add(timeFormat.format(dt_start)+" /// "+rec.title);
				rec.groupIdx = iday;
				rec.recordIdx = recordIdx;
				rec.startDateTime = dt_start;
				rec.stopDateTime = dt_stop;
			}			

		} catch (ParseException e) {
			// A bad start stamp aborts grouping; loadTVSchedules catches it because it is an
			// Exception.
			throw new RuntimeException(e);
		}
	}
	
 	/**
 	 * Null input yields null. A space-separated suffix is kept, and parse reads from the start of
 	 * the text. A 10-digit yyyyMMddHH part starting with "20" gets "0000" for minutes and seconds.
 	 */
 	private static Date parseDate(String str_date) throws ParseException {
		Date date;
		if(str_date == null) {
			Log.e("RainTV", "Empty date");
			date = null;
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			int spaceIdx = str_date.indexOf(' ');
			if(spaceIdx > 0) {
				String datePart = str_date.substring(0, spaceIdx);
				if(datePart.length() == 10 && str_date.startsWith("20")) {
					Log.d("RainTV","FIX INCORRECT DATE W/O HHmmss:"+str_date);
					str_date = datePart + "0000"+ " " + str_date.substring(spaceIdx);
				}
			}
			date = sdf.parse(str_date);
		}
		return date;
	}	
	
	
	/**
	 * Returns the first record with now strictly after its start and strictly before its stop.
	 * Records without parsed dates are skipped.
	 */
	public ScheduleRecord findNow() {
		Date nowDate = new Date();
		if(items!=null) {
			for(int i = 0; i < items.size(); i++) {
				ScheduleRecord rec = items.get(i);
				if( rec!=null &&
					rec.startDateTime != null && rec.stopDateTime != null &&
					nowDate.after(rec.startDateTime) && nowDate.before(rec.stopDateTime)
						) {
					return rec;
				}
			}
		}
		return null;
	}	
	
	public LinkedHashMap<String, List<String>> getGroupedByDays() {
		// Before the first load there is nothing to group, and null is returned.
		if(groupedByDays == null && items != null) {
			groupByDays();
		}		
		return groupedByDays;
	}
	
	/**
	 * Skips the network unless the list was never loaded, 20 s have passed, the list is null or
	 * empty, or SchedCache.fromCache is set.
	 */
	public synchronized void loadTVSchedules() {
    	if((loadedAt == 0)||
    	    (System.currentTimeMillis() - loadedAt) >= 20000 || /*refresh in less frequently*/
    	    items == null ||
    	    items.isEmpty() ||
    	    SchedCache.fromCache) {

    	     try {
    	            Log.i("RainTV", "loadTVSchedules()");
    	            
    	            String data = NetFix.loadSchedule(SCHEDULE_URL);

    	            // Triggered only by a spaced " & ". It then escapes every "&" in the text that
    	            // does not already start an entity.
    	            if(data.contains(" & ")) {
    	            	// For example, "A & B" becomes "A &amp; B", while "&amp;" and "&#38;" stay
    	            	// as they are.
    	            	data = data.replaceAll("&(?!#?\\w+;)","&amp;");
    	            }
    	            RainTVSchedulerHandler sch_handler = new RainTVSchedulerHandler();
	            
    	            Xml.parse(data, sch_handler);
    	            // The list is replaced only after Xml.parse returns. If anything before
    	            // loadedAt throws, loadedAt keeps its old value.
    	            items = sch_handler.list;

    	            Diag.count(items);

    	            groupByDays();

    	            loadedAt = System.currentTimeMillis();

    	        }
    	        catch (Exception e) {
    	            Log.e("RainTV", "TVSchedules ERROR", e);
    	            Diag.fail(e);
    	        }
    		}
    }

    /**
     * Matches on localName. startElement opens a record per programme, and the record is added to
     * the list at its end tag. Title text is collected only inside a programme, because characters
     * may arrive in several chunks.
     */
    static class RainTVSchedulerHandler extends DefaultHandler {
        List<ScheduleRecord> list;
        private static String PROGRAMME_TAG = "programme";
        private static String TITLE_TAG = "title";

        private boolean titleFlag;


        private StringBuffer sb;
        private ScheduleRecord current = null;

        public RainTVSchedulerHandler() {
            list = new ArrayList<ScheduleRecord>();
            sb = new StringBuffer();
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (TITLE_TAG.equals(localName)) {
                titleFlag = false;
                String title = sb.toString();
                if(current!=null) {
                	current.title = title;
                }

                // A fresh buffer per title keeps titles from running together.
                sb = new StringBuffer();

            } else if (PROGRAMME_TAG.equals(localName)) {
                if(current!=null) {
                	list.add(current);
                }
                // Reset so a title after this programme is ignored.
                current = null;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {

            if (titleFlag) {
                sb.append(ch, start, length);
            }

        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {
            if (PROGRAMME_TAG.equals(localName)) {
                current = new ScheduleRecord();
                current.start = attributes.getValue("start");
                current.stop = attributes.getValue("stop");
                current.channel = attributes.getValue("channel");
            } else if (current!=null && TITLE_TAG.equals(localName)) {
                titleFlag = true;
            }
        }
    }

    /**
     * The four strings are raw attributes and title text. groupByDays fills the indexes and the
     * two Date fields, which WebUtil reads directly.
     */
    static class ScheduleRecord  {
        String start;
        String stop;
        String title;
        String channel;

        int groupIdx;
        int recordIdx;

        private Date startDateTime;

        private Date stopDateTime;

    }

    /**
     * Gives "" when nothing is on now, the title is missing, or an exception occurs.
     */
    public String loadCurrentProgrammName() {
        String strCurrProgName = "";
        try {
            ScheduleRecord now = findNow();
            if(now!=null) {
	            	strCurrProgName = now.title;
	                if(strCurrProgName==null) {
	                    strCurrProgName = "";
	                }
            }
        }
        catch(Exception e) {

        }
        return strCurrProgName;
    }
}
