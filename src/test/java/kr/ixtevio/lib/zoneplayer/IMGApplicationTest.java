/*
 * Checks what IMGApplication leaves after Robolectric creates it for the test: the startup toast
 * ending in error code -1, its static start flag still false, and no local certificate for a
 * lecture path.
 */
package kr.ixtevio.lib.zoneplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import kr.co.ixtevio.lib.zonedrm.LibZoneDRM;

@RunWith(RobolectricTestRunner.class)
public class IMGApplicationTest {

    @Test
    public void startShowsZoneHttpDRefusalAndCertificatesStayUnloaded() {
        // Passing this means the manifest's application class was built, so its startup ran before
        // these checks.
        assertTrue(RuntimeEnvironment.getApplication() instanceof IMGApplication);
        assertEquals("ZoneHttpD 시작 오류: -1", ShadowToast.getTextOfLatestToast());
        assertFalse(IMGApplication.mZoneHttpDStart);
        assertNull(new LibZoneDRM(IMGApplication.context).getLocalCertificate("/lecture.cert"));
    }
}
