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
    private static Encoder encoder(Context context) {
        return new Encoder(176, 144, context) {
            @Override
            public void encodeFrame(byte[] data) {
            }

            @Override
            public void release() {
            }
        };
    }

    @Test
    public void theVideoBitratePreferencePicksTheEncodersRates() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(BitrateLevels.levels[2], encoder(context).bitrateLevel);  // the default
        int[][] rates = { { 320000, 20 }, { 160000, 15 }, { 128000, 15 }, { 80000, 10 } };
        for (int level = 0; level < BitrateLevels.levels.length; level++) {
            context.getSharedPreferences("MobileDialer", 0).edit().putInt("video_bitrate", level).commit();
            Encoder encoder = encoder(context);
            assertEquals(rates[level][0], encoder.bitrate);
            assertEquals(rates[level][1], encoder.frameRate);
        }
    }
}
