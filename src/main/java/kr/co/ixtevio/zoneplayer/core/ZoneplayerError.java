/*
 * Wraps a native player error code in a Throwable whose message contains that code.
 */
package kr.co.ixtevio.zoneplayer.core;

public class ZoneplayerError extends Throwable {
	private static final long serialVersionUID = 1L;

	public ZoneplayerError(int errorCode) {
          super(String.format("FFmpegPlayer error %d", errorCode));
      }

}
