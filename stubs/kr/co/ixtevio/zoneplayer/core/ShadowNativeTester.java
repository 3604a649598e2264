package kr.co.ixtevio.zoneplayer.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libzoneutils (the player core's CPU probe), which can't be had: a Robolectric
 * shadow registered for every run in src/test/resources/robolectric.properties ({@code shadows=}).
 * Registering it makes Robolectric instrument NativeTester, so its System.loadLibrary calls do
 * nothing. The stand-in core has no NEON build, so the plain library names are chosen.
 */
@Implements(value = NativeTester.class, isInAndroidSdk = false)
public class ShadowNativeTester {

    @Implementation
    protected boolean isNeon() {
        return false;
    }
}
