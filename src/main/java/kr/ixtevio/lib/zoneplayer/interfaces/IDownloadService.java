package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The download service's binder. It is used in the app's own process only: asInterface hands back
 * the service's own Stub, so the listeners and the active download reach it as they are, without
 * parcelling.
 */
public interface IDownloadService extends IInterface {

	boolean registerCallback(IDownloadServiceCallback cb) throws RemoteException;

	boolean unregisterCallback(IDownloadServiceCallback cb) throws RemoteException;

	int startDownloadData(ZoneDownloadData zoneDownloadData, IDownloadItemListener listener) throws RemoteException;

	void startDownloadReqData(ZoneDownloadReqData zoneDownloadReqData, IDownloadItemListener listener) throws RemoteException;

	boolean cancelDownload(int downloadId) throws RemoteException;

	boolean cancelAllDownload() throws RemoteException;

	int getDownloadCount() throws RemoteException;

	long getDownloadTotalSize() throws RemoteException;

	void setActiveDownload(ActiveDownload ac) throws RemoteException;

	ActiveDownload getActiveDownload() throws RemoteException;

	void startDownload() throws RemoteException;

	void stopDownload() throws RemoteException;

	void resumeDownload() throws RemoteException;

	abstract class Stub extends Binder implements IDownloadService {
		private static final String DESCRIPTOR = "kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service's own Stub when the binder lives in this process, else null.
		 */
		public static IDownloadService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return iin instanceof IDownloadService ? (IDownloadService) iin : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
