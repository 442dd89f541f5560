package com.velvenia.classic;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Day headings of the programme guide, in the interface language that Tr chooses. */
final class DayName {
    private DayName() {}

    /** For example "Monday, 5 May" in English, "Понедельник, 5 мая" in Russian. */
    static String fmt(Date d) {
        Locale locale = Tr.en() ? Locale.ENGLISH : new Locale("ru");
        String s = new SimpleDateFormat("EEEE, d MMMM", locale).format(d);
        return s.length() == 0 ? s : s.substring(0, 1).toUpperCase(locale) + s.substring(1);
    }
}
