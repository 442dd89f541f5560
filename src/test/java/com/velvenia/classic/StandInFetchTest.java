package com.velvenia.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvenia.stubs.StandIn;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own fetch reaches every host the app asks, through the test settings (hosts file, CA). */
@RunWith(RobolectricTestRunner.class)
public class StandInFetchTest {

    @Test
    public void everyHostAnswersNetFix() throws Exception {
        StandIn.ensure();
        NetFix.init(RuntimeEnvironment.getApplication());
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));

        assertTrue(NetFix.get(Epg.URL, "UTF-8").startsWith("[{\"start_date_unix\":"));
        assertTrue(NetFix.get("https://epg.pw/api/epg.xml?channel_id=6042&date=" + day.format(new Date())
                + "&timezone=None", "UTF-8").indexOf("<programme start=") > 0);
        Hls.Media live = Hls.parseMedia(NetFix.get(RainTVActivity.STREAM_LOW_M3U8, "UTF-8"), RainTVActivity.STREAM_LOW_M3U8);
        assertEquals(0x47, NetFix.fetch(live.segs.get(0)).body[0]);
        assertEquals(200, NetFix.fetch("https://wl.media.example/transcode/ses_audio_only/playlist.m3u8").status);
        assertTrue(Hls.isMaster(NetFix.get("https://wv.velvenia.tv/vod/601074/master.m3u8", "UTF-8")));
        assertEquals('R', NetFix.fetch("https://velvenia.tv/v3/images/578x324/morning.webp").body[0]);
        // the v3 API: registers a token, then asks with it
        assertEquals(2, ((JSONObject) V3.get("/v3/teleshows?page=1&limit=20")).getInt("total_pages"));
    }
}
