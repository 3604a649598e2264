package kr.co.ixtevio.zoneplayer.core;

/**
 * One stream of the opened source, built by the native side and handed to setStreamsInfo. The
 * Java side reads none of its contents; it only passes the array on to the listener.
 */
public class ZoneplayerStreamInfo {
}
