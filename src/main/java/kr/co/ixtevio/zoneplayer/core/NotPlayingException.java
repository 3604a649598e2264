package kr.co.ixtevio.zoneplayer.core;

/**
 * Thrown by the native pause, resume and seek when no source is open.
 */
public class NotPlayingException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotPlayingException(String detailMessage) {
		super(detailMessage);
	}
}
