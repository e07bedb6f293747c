/*
 * Checks that Glide, built from the Robolectric application, applies the app's manifest module by
 * reading Glide's private decodeFormat field through reflection and expecting PREFER_ARGB_8888.
 */
package com.evretec.prank.sounds;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideAppliesTheManifestModule() throws Exception {
        // Glide.get builds the singleton on first use, which is when the module's options are
        // applied.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Field field = Glide.class.getDeclaredField("decodeFormat");
        field.setAccessible(true);
        // Glide's own default is PREFER_RGB_565; the module asks for full ARGB.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field.get(glide));
    }
}
