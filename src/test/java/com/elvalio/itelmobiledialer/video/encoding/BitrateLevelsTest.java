/*
 * Checks that the "video_bitrate" preference in "MobileDialer" picks H264Encoder's bitrate and
 * frame rate. Before the preference is written the encoder takes BitrateLevels.levels[2]. Each
 * index is then written in turn and a new encoder built, released at once since only its fields
 * are read, and compared with that index's row of rates, e.g. index 0 gives 320000 and 20.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;

import com.elvalio.itelmobiledialer.util.BitrateLevels;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BitrateLevelsTest {
    @Test
    public void theVideoBitratePreferencePicksTheEncodersRates() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        H264Encoder encoder = new H264Encoder(176, 144, context);
        encoder.release();
        assertEquals(BitrateLevels.levels[2], encoder.bitrateLevel);  // the default
        // One row per level, in index order: bitrate, then frame rate.
        int[][] rates = { { 320000, 20 }, { 160000, 15 }, { 128000, 15 }, { 80000, 10 } };
        for (int level = 0; level < BitrateLevels.levels.length; level++) {
            context.getSharedPreferences("MobileDialer", 0).edit().putInt("video_bitrate", level).commit();
            encoder = new H264Encoder(176, 144, context);
            encoder.release();
            assertEquals(rates[level][0], encoder.bitrate);
            assertEquals(rates[level][1], encoder.frameRate);
        }
    }
}
