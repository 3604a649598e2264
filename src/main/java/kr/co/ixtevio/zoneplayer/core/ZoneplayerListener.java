package kr.co.ixtevio.zoneplayer.core;

/**
 * Receives the player's results on the UI thread. Times are in whole seconds; a null exception
 * or error means the call succeeded.
 */
public interface ZoneplayerListener {
	void onFFNetworkEvents(long command, long param1, long param2);
	void onFFUpdateTime(int currentSec, int durationSec, boolean finished);
	void onFFStop();
	void onFFResume(NotPlayingException result);
	void onFFPause(NotPlayingException result);
	void onFFSeek(NotPlayingException result);
	void onFFDataSourceLoaded(ZoneplayerError error, ZoneplayerStreamInfo[] streams);
}
