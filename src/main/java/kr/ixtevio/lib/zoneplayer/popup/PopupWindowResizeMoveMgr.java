/*
 * Keeps the floating player window's size and position in step with touch gestures. The
 * constructor picks overlay layout params for the API level and the window-player setting, sets an
 * initial size and centres the window. The owner then forwards raw touch events to the touch
 * methods. State is a center point plus a width and height: one finger drags the center and two
 * fingers scale both sides. After each change the size and center are clamped, and
 * resizePopupPlayView writes them into the params and updates the window. touchUp reports the mode
 * and final size to the listener.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;

public class PopupWindowResizeMoveMgr {
	private ResizeMoveMgrListener mListener;
	private double startX; // 드래깅 체크를 위한 변수
	private double startY;
	private double oldDist; // 줌시 작용할 거리변수
	private double newDist; // 현재 두 손가락 사이 거리
	/**
	 * Window center in screen pixels. It is null until defaultPopupSize obtains a display size;
	 * after that, drags and clamps move it.
	 */
	private Point rectCenterPoint;
	private int mWidth; // 실제 사각형의 길이 변수(화면에 실제 적용되는 사각형)
	private int mHeight; // 실제 사각형의 높이 변수
	/**
	 * Cached default size, computed lazily; zero means it has not been computed yet.
	 */
	private int defaultWidth;
	private int defaultHeight;
	/**
	 * Gesture modes; touchUp passes the current one to the listener before resetting it.
	 */
	final int NONE = 0;
	final int DRAG = 1;
	final int ZOOM = 2;
	private int mode = NONE; // 기본은 아무것도 안하는 NONE모드
	private boolean mMove; // 터치 시작 후 이동 여부
	private View parentView;
	private Context mParentContext;
	private WindowManager.LayoutParams mParams;

	int videoWidth;
    int videoHeight;

	public PopupWindowResizeMoveMgr(View view, int videoWidth, int videoHeight, ResizeMoveMgrListener listener) {
	    mListener = listener;
		mParentContext = null;
		startX = 0;
		startY = 0;
		oldDist = 1f;
		newDist = 1f;
		rectCenterPoint = null;
		mWidth = 0;
		mHeight = 0;
		defaultWidth = 0;
		defaultHeight = 0;
		mode = NONE;
		mMove = false;
        parentView = view;
		mParentContext = view.getContext();
        // From API 26 overlays use TYPE_APPLICATION_OVERLAY. With the window-player setting the
        // window fills the screen; otherwise it wraps its content and is not focusable. Below API
        // 26 TYPE_SYSTEM_ALERT is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            if (ConfigurationManager.getWindowPlayer(getContext())) {
                mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.RGBA_8888);
            } else {
                mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
            }
        } else {
            mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
        }
		// LEFT|TOP gravity makes params.x and params.y the window's top-left corner, which
		// centerPointToParamsRect relies on.
		mParams.gravity = Gravity.LEFT | Gravity.TOP;

        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

		defaultPopupSize();
	}
    
    public WindowManager.LayoutParams getLayoutParam() {
    	return mParams;
    }

    private int getFitWidth() {
        return getScreenWidth();
    }

    private int getFitHeight() {
        return getScreenHeight();
    }

	/**
	 * Half the longer screen side, e.g. 960 on a 1920x1080 display. If no display size is
	 * available it stays 0 and is recomputed on the next call.
	 */
	private int getDefaultWidth() {
	    if (defaultWidth > 0) {
	        return defaultWidth;
        } else {
            int bigger = Math.max(getScreenWidth(), getScreenHeight());
            if (bigger > 0) defaultWidth = bigger / 2;
            if( bigger > defaultWidth ){
                defaultWidth = bigger / 2;
            }
        }
		return defaultWidth;
	}

	private int getDefaultHeight() {
	    if (defaultHeight > 0) {
	        return defaultHeight;
        } else {
	        if (videoWidth > 0 && videoHeight > 0) {
                // Keeps the video's aspect ratio: a 1280x720 video with default width 960 gives
                // 960*720/1280 = 540. Without a video size, the 0.56 factor gives 537.
                defaultHeight = (int)(getDefaultWidth() * ((float)videoHeight/videoWidth));
            } else {
                defaultHeight = (int)(getDefaultWidth() * 0.56f);
            }
        }
		return defaultHeight;
	}

	/**
	 * With the window-player setting the window takes the full display size; otherwise it gets the
	 * default size. Either way the center starts at the middle of the screen.
	 */
	private void defaultPopupSize() {
		if (ConfigurationManager.getWindowPlayer(getContext())) {
            mWidth = getFitWidth();
            mHeight = getFitHeight();
        } else {
            mWidth = getDefaultWidth();
            mHeight = getDefaultHeight();
        }

		mParams.width = mWidth;
		mParams.height = mHeight;

		Point size = getDisplaySize();
		if (size != null) {
			rectCenterPoint = new Point(size.x / 2, size.y / 2);

			resizePopupPlayView();
		}
	}

	private Context getContext() {
		return mParentContext;
	}

	private Display getDisplay() {
		Context context = getContext();

		if (context == null)
			return null;
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			return wm.getDefaultDisplay();
		} else {
			return null;
		}
	}

	private Point getDisplaySize() {
		Display display = getDisplay();
		if (display == null)
			return null;

		Point outSize = new Point();
		display.getSize(outSize);

		return outSize;

	}

	private int getScreenWidth() {
		Point size = getDisplaySize();
		if (size == null)
			return 0;

		return size.x;
	}

	private int getScreenHeight() {
		Point size = getDisplaySize();
		if (size == null)
			return 0;

		return size.y;
	}

	public void touchDown(MotionEvent event) {
		// Raw screen coordinates are used because the window itself moves during the drag, which
		// would shift view-relative coordinates.
		startX = event.getRawX();
		startY = event.getRawY();
		mode = DRAG;
	}

	public void touchPointerDown(MotionEvent event) {
		// 멀티터치가 감지되면 ZOOM 모드로 변환
		mode = ZOOM;
		// Both distances start equal, so the first move compares against the finger spread at the
		// moment the second finger lands.
		newDist = spacing(event);
		oldDist = spacing(event);
	}

	public void touchPointerUp(MotionEvent event) {
		mode = NONE;
	}

	public void touchUp(MotionEvent event) {
		if (mListener != null) {
			// The listener sees the mode in effect at release before it is reset: DRAG, ZOOM, or
			// NONE if a pointer already went up.
			mListener.onEvent(event, mode, mWidth, mHeight);
		}
		mode = NONE;
		mMove = false;
	}

	public void touchMove(MotionEvent event) {
		if (DRAG == mode) {
			// This is the delta since the last event, because startX and startY are reset below
			// each time; the center therefore moves in increments.
			int x = (int) (event.getRawX() - startX);
			int y = (int) (event.getRawY() - startY);

			Point rectBeforeCenterPoint = new Point(rectCenterPoint);

			rectCenterPoint.x += x;
			rectCenterPoint.y += y;

			if (!rectCenterPoint.equals(rectBeforeCenterPoint)) {
				mMove = true;
			}

			startX = event.getRawX();
			startY = event.getRawY();

			checkMovingRange();

			resizePopupPlayView();
		} else if (ZOOM == mode) {
			newDist = spacing(event);
			// A spread change must exceed 3 px to count. Zoom in only runs while both sides are
			// still below the screen size.
			if (newDist - oldDist > 3) { // ZOOM IN
				if (!isLimitWidth(mWidth) && !isLimitHeight(mHeight)) {
					// 대각선 길이와 길이변화량 을 통해 길이에 따른 비율비례 하는 값 scale
					double scale = Math.sqrt((newDist - oldDist) * (newDist - oldDist) / (mHeight * mHeight + mWidth * mWidth));
					// Example: for 800x450 (diagonal about 918) and a spread grown by 30 px, scale
					// is about 0.0327, giving 826x464. oldDist is then reset, so each step
					// measures only the new growth.
					int height = (int) (mHeight * (1 + scale));
					int width = (int) (mWidth * (1 + scale));
					mHeight = height;
					mWidth = width;
					oldDist = newDist;

					checkMovingRange();
					resizePopupPlayView();
				}
			} else if (oldDist - newDist > 3) { // ZOOM OUT

				// 대각선 길이와 길이변화량 을 통해 길이에 따른 비율비례 하는 값 scale
				double scale = -Math.sqrt((newDist - oldDist) * (newDist - oldDist) / (mHeight * mHeight + mWidth * mWidth));
				int height = (int) (mHeight * (1 + scale));
				int width = (int) (mWidth * (1 + scale));

				mHeight = height;
				mWidth = width;
				oldDist = newDist;

				checkZoomOutRange();
				resizePopupPlayView();
			}
		}
	}

	public void checkZoomOutRange() {
	    // Each side is floored independently at its default value.
	    if (getDefaultWidth() >= mWidth) {
	        mWidth = getDefaultWidth();
        }

        if (getDefaultHeight() >= mHeight) {
            mHeight = getDefaultHeight();
        }
	}

	/**
	 * The edges are computed from the size before the oversize clamps below. Those clamps keep the
	 * default aspect ratio: a width reaching a 1920 screen becomes 1920 by 1920*540/960 = 1080.
	 * The center is then pushed inward so the rectangle stays on screen. The right and bottom
	 * checks come last, so they decide the position when the rectangle is larger than the screen.
	 */
	public void checkMovingRange() {
		int maxWidth = getScreenWidth();
		int maxHeight = getScreenHeight();

		int centerWidth = mWidth / 2;
		int centerHeight = mHeight / 2;

		int top = rectCenterPoint.y - centerHeight;
		int left = rectCenterPoint.x - centerWidth;
		int right = rectCenterPoint.x + centerWidth;
		int bottom = rectCenterPoint.y + centerHeight;

		if (isLimitWidth(mWidth)){
            mWidth = maxWidth;
            mHeight = (int)(maxWidth*((double)getDefaultHeight()/getDefaultWidth()));
        }
		if (isLimitHeight(mHeight)){
            mHeight = maxHeight;
            mWidth = (int)(maxHeight*((double)getDefaultWidth()/getDefaultHeight()));
        }

		if (left < 0) {
			rectCenterPoint.x = centerWidth;
		}
		if (top < 0) {
			rectCenterPoint.y = centerHeight;
		}

		if (right > maxWidth) {
			rectCenterPoint.x = maxWidth - centerWidth;
		}

		if (bottom > maxHeight) {
			rectCenterPoint.y = maxHeight - centerHeight;
		}
	}

	public void centerPointToParamsRect() {
		// Leaves the params untouched until a positive size exists.
		if (mWidth <= 0 || mHeight <= 0)
			return;

		// Example: center (960,540) with size 960x540 gives top-left (480,270).
		mParams.x = rectCenterPoint.x - mWidth / 2;
		mParams.y = rectCenterPoint.y - mHeight / 2;

		mParams.width = mWidth;
		mParams.height = mHeight;
	}

	public boolean isLimitWidth(int value) {
		return (getScreenWidth() <= value);
	}

	public boolean isLimitHeight(int value) {
		return (getScreenHeight() <= value);
	}

	/**
	 * Exceptions from the window manager, such as when the view is not attached, are caught and
	 * logged so gesture handling continues.
	 */
	public void resizePopupPlayView() {

		try {
			WindowManager mWindowManager = (WindowManager) getContext()
					.getSystemService(Context.WINDOW_SERVICE);

			if (mWindowManager != null) {

				centerPointToParamsRect();

				mWindowManager.updateViewLayout(parentView, mParams);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 두손가락 사이의 거리 리턴
	private double spacing(MotionEvent event) {
		// Reads pointer indices 0 and 1, so callers must pass events with at least two pointers.
		double x = event.getX(0) - event.getX(1);
		double y = event.getY(0) - event.getY(1);
		return Math.sqrt(x * x + y * y);
	}
	
	public interface ResizeMoveMgrListener {
		void onEvent(MotionEvent event, int mode, int width, int height);
	}
}
