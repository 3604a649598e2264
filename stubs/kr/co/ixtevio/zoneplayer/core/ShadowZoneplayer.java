package kr.co.ixtevio.zoneplayer.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native player core (libzoneplayer and libffmpeg), a renderer that can't be
 * had: a Robolectric shadow of Zoneplayer's native methods, registered for every run in
 * src/test/resources/robolectric.properties ({@code shadows=}). Registering it also makes
 * Robolectric instrument Zoneplayer, so its library loading does nothing.
 * <p>
 * It decodes and draws nothing. A non-blank source opens with one stream for each of the video,
 * audio and subtitles streams not set to NO_STREAM; play, pause, resume and seek keep the state
 * in this instance; on resume and seek the position goes back to the Java side through
 * onUpdateTime (duration 0: nothing is demuxed). CommandNative keeps the values set (type 1) and
 * answers them (type 0). render, renderFrameStart/Stop and deallocNative keep Robolectric's
 * no-op, width/height its 0.
 */
@Implements(value = Zoneplayer.class, isInAndroidSdk = false)
public class ShadowZoneplayer {

    @RealObject
    private Zoneplayer player;

    private String source;
    private boolean playing;
    private long positionUs;
    private final Map<Long, String> settings = new HashMap<>();

    @Implementation
    protected int initNative() {
        return 0;
    }

    @Implementation
    protected int setDataSourceNative(String dataSource, Map<String, String> headers,
                                      int videoStreamNumber, int audioStreamNumber, int subtitlesStreamNumber) {
        if (dataSource == null || dataSource.trim().isEmpty()) {
            return -2;
        }
        source = dataSource;
        playing = false;
        positionUs = 0;
        int count = 0;
        for (int stream : new int[]{videoStreamNumber, audioStreamNumber, subtitlesStreamNumber}) {
            if (stream != Zoneplayer.NO_STREAM) count++;
        }
        ZoneplayerStreamInfo[] infos = new ZoneplayerStreamInfo[count];
        for (int i = 0; i < count; i++) {
            infos[i] = new ZoneplayerStreamInfo();
        }
        callBack("setStreamsInfo", new Class<?>[]{ZoneplayerStreamInfo[].class}, (Object) infos);
        return 0;
    }

    @Implementation
    protected void stopNative() {
        source = null;
        playing = false;
        positionUs = 0;
    }

    @Implementation
    protected int isPlayingNative() {
        return playing ? 1 : 0;
    }

    @Implementation
    protected void pauseNative() throws NotPlayingException {
        checkOpen();
        playing = false;
    }

    @Implementation
    protected void resumeNative() throws NotPlayingException {
        checkOpen();
        playing = true;
        updateTime();
    }

    @Implementation
    protected void seekNative(long position) throws NotPlayingException {
        checkOpen();
        positionUs = position;
        updateTime();
    }

    @Implementation
    protected String CommandNative(long lCommand, long lParam1, long lParam2, long lParam3,
                                   String sParam1, String sParam2, String sParam3) {
        if (lParam1 == 1) {
            settings.put(lCommand, sParam1 == null || sParam1.isEmpty() ? String.valueOf(lParam2) : sParam1);
            return "";
        }
        String value = settings.get(lCommand);
        return value == null ? "" : value;
    }

    private void checkOpen() throws NotPlayingException {
        if (source == null) {
            throw new NotPlayingException("no source open");
        }
    }

    private void updateTime() {
        callBack("onUpdateTime", new Class<?>[]{long.class, long.class, boolean.class}, positionUs, 0L, false);
    }

    /** The native side calls these private methods of the Java side by name. */
    private void callBack(String name, Class<?>[] types, Object... args) {
        try {
            Method method = Zoneplayer.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(player, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
