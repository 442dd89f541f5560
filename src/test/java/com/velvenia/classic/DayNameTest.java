/*
 * Checks that WebUtil.getGroupedByDays turns three schedule records into one heading per calendar
 * day, in the order the days come, with each day's rows written as time and title. guide() builds
 * the records and writes them into WebUtil's private items field by reflection. english() sets
 * Tr's static english flag so both languages can be checked, and the After hook sets it back to
 * null.
 */
package com.velvenia.classic;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The programme guide's days (job 4): WebUtil groups the schedule under DayName headings. */
@RunWith(RobolectricTestRunner.class)
public class DayNameTest {

    /**
     * Fills only start, stop and title; the times are 14-digit date-time strings with a zone
     * offset.
     */
    private static WebUtil.ScheduleRecord rec(String start, String stop, String title) {
        WebUtil.ScheduleRecord r = new WebUtil.ScheduleRecord();
        r.start = start;
        r.stop = stop;
        r.title = title;
        return r;
    }

    /** Days of 6 and 7 May 2024 (Monday, Tuesday), grouped by WebUtil as the guide reads them. */
    private static Map<String, List<String>> guide() throws Exception {
        List<WebUtil.ScheduleRecord> items = new ArrayList<WebUtil.ScheduleRecord>();
        items.add(rec("20240506100000 +0300", "20240506230000 +0300", "Morning"));
        items.add(rec("20240506230000 +0300", "20240507010000 +0300", "Night"));
        items.add(rec("20240507010000 +0300", "20240507020000 +0300", "Late"));
        WebUtil w = new WebUtil();
        // Reflection sets the private items field, so the grouping runs on these three records
        // without any load.
        Field f = WebUtil.class.getDeclaredField("items");
        f.setAccessible(true);
        f.set(w, items);
        return w.getGroupedByDays();
    }

    /**
     * english is static, so set(null, ...) writes the class value; null leaves the choice open
     * again, which the After hook relies on.
     */
    private static void english(Boolean on) throws Exception {
        Field f = Tr.class.getDeclaredField("english");
        f.setAccessible(true);
        f.set(null, on);
    }

    @After
    public void uiLanguageAgain() throws Exception {
        english(null);
    }

    @Test
    public void oneHeadingPerDayInTheUiLanguage() throws Exception {
        english(Boolean.TRUE);
        Map<String, List<String>> days = guide();
        // The Night record runs from 23:00 to 01:00 but starts on the first day, so it is listed
        // there; only the 01:00 record opens the second heading.
        assertEquals(Arrays.asList("Monday, 6 May", "Tuesday, 7 May"), new ArrayList<String>(days.keySet()));
        assertEquals(Arrays.asList("10:00 /// Morning", "23:00 /// Night"), days.get("Monday, 6 May"));
        english(Boolean.FALSE);
        // With the flag false the same records give Russian headings, so day and month names
        // follow the flag on each call to guide().
        assertEquals(Arrays.asList("Понедельник, 6 мая", "Вторник, 7 мая"), new ArrayList<String>(guide().keySet()));
    }
}
