/*
 * Stand-in, not part of the app: the host device's media platform. Robolectric's Android has no
 * decoders and a media player that only plays what it is told about. As a Robolectric lifecycle
 * plugin (registered in src/test/resources/META-INF/services) this gives each test the platform
 * of an ordinary device: an H.264 decoder in the codec list (high profile, level 5.1) and a media
 * player that prepares any data source. Tests that want a device without the decoder clear
 * ShadowMediaCodecList themselves.
 */
package com.velvenia.stubs;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class DeviceStandIn implements TestEnvironmentLifecyclePlugin {

    public void onSetupApplicationState() {
        MediaCodecInfo.CodecProfileLevel pl = new MediaCodecInfo.CodecProfileLevel();
        pl.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        pl.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.android.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] { pl })
                        .setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible })
                        .build())
                .build());
        // A live stream has no end: a long duration, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3600000, 0);
            }
        });
    }
}
