package kr.ixtevio.lib.zoneplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kr.ixtevio.lib.zoneplayer.interfaces.CyclicBarrierListener;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;

/**
 * One worker thread takes queued jobs one at a time. For each it extracts a frame, caches it and
 * hands it to the listener, then waits on the barrier before the next job.
 */
public class Thumbnailer implements Runnable {

	public final static int IMAGE_WIDTH = 100;
	public final static int IMAGE_HEIGHT = 60;

	private CyclicBarrierListener listener;
	protected Thread mThread;
	private final Queue<ZoneDownloadData> mItems = new LinkedList<ZoneDownloadData>();
	private boolean isStopping = false;
	private final Lock lock = new ReentrantLock();
	private final Condition notEmpty = lock.newCondition();
	private int mWidth = IMAGE_WIDTH;
	private int mHeight = IMAGE_HEIGHT;
	private BitmapCache cache;

	public Thumbnailer(Context c) {
		cache = BitmapCache.getInstance(c);
	}

	public Thumbnailer(Context c, int rw, int rh) {
		this(c);
		mWidth = rw;
		mHeight = rh;
	}

	/**
	 * Begin the thumbnailing process. This method will return immediately
	 * pending the completion of the thumbnailing process. It is safe to call
	 * start() again after stop()
	 * 
	 * @param l
	 *            The class that will receive updates as each new bitmap is
	 *            created
	 */
	public void start(CyclicBarrierListener l) {
		lock.lock();
		isStopping = false;
		// A new worker is started here only if none exists or the last one has terminated.
		// Otherwise only isStopping is cleared, the previous listener stays, and the running worker
		// hands over to a new one if it was stopping.
		if (mThread == null || mThread.getState() == Thread.State.TERMINATED) {
			listener = l;
			mThread = new Thread(this);
			mThread.start();
		}
		lock.unlock();
	}

	/**
	 * Ends the thumbnailing process. Once the object is in a stopped state
	 * it is safe to call start() again
	 */
	public void stop() {
		isStopping = true;
		if (mThread != null)
			mThread.interrupt();
	}

	/**
	 * Empties out the job queue.
	 */
	public void clearJobs() {
		lock.lock();
		mItems.clear();
		lock.unlock();
	}

	/**
	 * Add a thumbnailing job to the queue and signal anyone waiting on it.
	 * 
	 * @param item
	 *            The job to be processed
	 */
	public void addJob(ZoneDownloadData item) {
		// 저장되어 있는 캐시를 이용하여 화면에 바로 표시
		Bitmap cachedBitmap = cache.getBitmapFromMemCache(item.filePath);
		// A job is skipped only when a bitmap is cached for its path and the item is already
		// marked as parsed.
		if (cachedBitmap != null && item.pictureParsed == 1) {
			return;
		}
		lock.lock();
		mItems.add(item);
		// Signalling under the lock wakes the worker blocked in run().
		notEmpty.signal();
		lock.unlock();
	}

	/**
	 * Takes queued items, extracts a scaled frame from each and hands it to
	 * the listener, waiting on the barrier after each update.
	 **/
	public void run() {
		while (!isStopping) {
			// The barrier is reset before each job, so the await() below starts a fresh cycle.
			listener.resetBarrier();
			ZoneDownloadData item;
			int width, height;
			lock.lock();
			boolean interrupted = false;
			// The loop guards against spurious wakeups. An interrupt from stop() ends the wait.
			while (mItems.size() == 0) {
				try {
					notEmpty.await();
				} catch (InterruptedException e) {
					interrupted = true;
					Lib.log("interruption probably requested by stop()");
					break; // exits the while loop
				}
			}
			if (interrupted) {
				// The lock is still held after await returns, so it must be released before
				// leaving.
				lock.unlock();
				break; // exits the outer loop
			}
			item = mItems.poll();
			lock.unlock();
			// The size is read once per job, so a change takes effect from the next item.
			width = mWidth;
			height = mHeight;
			if (item.playURL == null) {
				continue;
			}
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			Bitmap thumbnail = null;
			try {
				mmr.setDataSource(item.playURL);
				thumbnail = mmr.getFrameAtTime();
			} catch (RuntimeException e) {
				Lib.log("Cannot extract a frame for this item");
			} finally {
				try {
					mmr.release();
				} catch (java.io.IOException ignored) {
					// release() declares IOException from API 29 on
				}
			}
			if (thumbnail == null)
				continue;
			// Scaled to exactly mWidth x mHeight whatever the aspect ratio, by default 100x60.
			thumbnail = Bitmap.createScaledBitmap(thumbnail, width, height, true);

			// Marking the item parsed lets addJob skip this file while the cache still holds it.
			item.pictureParsed = 1;
			item.picture = thumbnail;
			cache.addBitmapToMemCache(item.filePath, thumbnail); // 각 썸네일을 캐시에 저장
			listener.setItemToUpdate(item);
			try {
				// Blocks until the other side reaches the barrier, so only one item is handed over
				// at a time.
				listener.await();
			} catch (InterruptedException e) {
				Lib.log("interruption probably requested by stop()");
				break;
			} catch (BrokenBarrierException e) { // not expected
				Lib.log("Unexpected BrokenBarrierException");
				e.printStackTrace();
				break;
			}
		}
		lock.lock();
		if (isStopping) {
			// Cleared on exit. The next start() supplies a new listener.
			listener = null;
			mThread = null;
		} else {
			// start() was called again before this worker ended, so a new one takes over.
			mThread = new Thread(this);
			mThread.start();
		}
		lock.unlock();
	}
}
