/*
 * Binder interface through which download progress, status and file information reach a listener
 * that may live in another process. A caller holds either the listener itself or a Proxy from
 * Stub.asInterface. Each Proxy call packs an interface token and its arguments into a Parcel and
 * sends a blocking transaction, and Stub.onTransact on the other side unpacks them in the same
 * order and calls the real implementation. When transact returns false and a default
 * implementation has been registered with setDefaultImpl, the Proxy hands the call to that object
 * instead.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadItemListener extends IInterface {
	abstract class Stub extends Binder implements IDownloadItemListener {
		/**
		 * Written as the interface token by Proxy and checked by enforceInterface in onTransact,
		 * so both sides must use the same string.
		 */
		private static final String DESCRIPTOR = "kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener";
		/**
		 * Transaction codes shared by Proxy and onTransact; each selects one method, and changing
		 * one side without the other sends arguments to the wrong method.
		 */
		static final int TRANSACTION_onUpdateProgress = 1;
		static final int TRANSACTION_onNotifyStatus = 2;
		static final int TRANSACTION_onGetFileInformation = 3;

		public Stub() {
			// Registers this object under DESCRIPTOR so queryLocalInterface in asInterface returns
			// it directly when the binder lives in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the local object when the binder belongs to this
		 * process, and otherwise a new Proxy that forwards every call across the binder.
		 */
		public static IDownloadItemListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IDownloadItemListener) {
				return (IDownloadItemListener) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onUpdateProgress:
				// Rejects a parcel whose leading token is not DESCRIPTOR before any argument is
				// read.
				data.enforceInterface(DESCRIPTOR);

				// Read in the order Proxy.onUpdateProgress writes them, three ints then two longs;
				// the locals declared here stay in scope for the later cases of the switch, which
				// reassign them before use.
				int arg0 = data.readInt();
				int arg1 = data.readInt();
				int arg2 = data.readInt();
				long arg3 = data.readLong();
				long arg4 = data.readLong();

				this.onUpdateProgress(arg0, arg1, arg2, arg3, arg4);
				// Marks the reply as successful so the caller's readException returns without
				// throwing.
				reply.writeNoException();
				return true;
			case TRANSACTION_onNotifyStatus:
				data.enforceInterface(DESCRIPTOR);
				arg0 = data.readInt();
				arg1 = data.readInt();
				arg2 = data.readInt();
				String arg3_1 = data.readString();
				int arg4_1 = data.readInt();
				String arg5 = data.readString();
				this.onNotifyStatus(arg0, arg1, arg2, arg3_1, arg4_1, arg5);
				reply.writeNoException();
				return true;
			case TRANSACTION_onGetFileInformation:
				data.enforceInterface(DESCRIPTOR);
				arg0 = data.readInt();
				arg1 = data.readInt();
				arg2 = data.readInt();
				arg3 = data.readLong();
				arg4 = data.readLong();
				long arg5_1 = data.readLong();
				long arg6 = data.readLong();
				this.onGetFileInformation(arg0, arg1, arg2, arg3, arg4, arg5_1,
						arg6);
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDownloadItemListener {
			private IBinder mRemote;
			/**
			 * Fallback shared by every Proxy in the process, used when transact returns false; set
			 * only through Stub.setDefaultImpl.
			 */
			public static IDownloadItemListener sDefaultImpl;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onUpdateProgress(int downloadId, int itemSize,
					int currentItem, long totalFileSize, long totalDownloadSize)
					throws RemoteException {
				// Both parcels come from the shared pool and are recycled in finally, whether the
				// call returns, delegates or throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(downloadId);
					_data.writeInt(itemSize);
					_data.writeInt(currentItem);
					_data.writeLong(totalFileSize);
					_data.writeLong(totalDownloadSize);
					// Flags 0 makes this a blocking call that waits for the reply; a false result
					// sends the call to the default implementation, if one is registered, and
					// skips reading the reply.
					boolean _status = mRemote.transact(
							TRANSACTION_onUpdateProgress, _data, _reply, 0);
					if (!_status
							&& IDownloadItemListener.Stub.getDefaultImpl() != null) {
						IDownloadItemListener.Stub.getDefaultImpl()
								.onUpdateProgress(downloadId, itemSize,
										currentItem, totalFileSize,
										totalDownloadSize);
						return;
					}
					// Rethrows an exception the remote side reported in the reply, or returns
					// normally after its writeNoException.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onNotifyStatus(int downloadId, int downloadStatus,
					int itemSize, String itemName, int certCode, String certMsg)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(downloadId);
					_data.writeInt(downloadStatus);
					_data.writeInt(itemSize);
					_data.writeString(itemName);
					_data.writeInt(certCode);
					_data.writeString(certMsg);
					boolean _status = mRemote.transact(
							TRANSACTION_onNotifyStatus, _data, _reply, 0);
					if (!_status
							&& IDownloadItemListener.Stub.getDefaultImpl() != null) {
						IDownloadItemListener.Stub.getDefaultImpl()
								.onNotifyStatus(downloadId, downloadStatus,
										itemSize, itemName, certCode, certMsg);
						return;
					}
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * Parameter names differ from the interface declaration, but only position counts:
			 * four longs follow three ints on the wire.
			 */
			@Override
			public void onGetFileInformation(int downloadId, int downloadSize,
					int certDay, long courseStartTime, long courseEndTime,
					long certStartTime, long certEndTime)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(downloadId);
					_data.writeInt(downloadSize);
					_data.writeInt(certDay);
					_data.writeLong(courseStartTime);
					_data.writeLong(courseEndTime);
					_data.writeLong(certStartTime);
					_data.writeLong(certEndTime);
					boolean _status = mRemote.transact(
							TRANSACTION_onGetFileInformation, _data, _reply, 0);
					if (!_status
							&& IDownloadItemListener.Stub.getDefaultImpl() != null) {
						IDownloadItemListener.Stub.getDefaultImpl()
								.onGetFileInformation(downloadId, downloadSize,
										certDay, courseStartTime, courseEndTime,
										certStartTime, certEndTime);
						return;
					}
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Accepts only the first non-null implementation; later calls, and calls with null, leave
		 * it unchanged and return false.
		 */
		public static boolean setDefaultImpl(IDownloadItemListener impl) {
			if (Proxy.sDefaultImpl == null && impl != null) {
				Proxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}

		public static IDownloadItemListener getDefaultImpl() {
			return Proxy.sDefaultImpl;
		}
	}

	public void onUpdateProgress(int downloadIndex, int downloadSize,
			int currentDownloadSize, long totalFileSize, long totalDownloadSize)
			throws RemoteException;

	public void onNotifyStatus(int downloadIndex, int downloadStatus,
			int downloadMsg, String downloadingLecture,
			int certificateResultCode, String certificateMsg)
			throws RemoteException;

	public void onGetFileInformation(int downloadIndex, int downloadLimit,
			int downloadLimitSeq, long courseStartDate, long courseEndDate,
			long certificateStartDate, long certificateEndDate)
			throws RemoteException;

	/**
	 * No-op listener whose callbacks ignore their arguments and whose asBinder returns null;
	 * usable as the fallback passed to setDefaultImpl.
	 */
	class Default implements IDownloadItemListener {

		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void onUpdateProgress(int downloadIndex, int downloadSize,
				int currentDownloadSize, long totalFileSize,
				long totalDownloadSize) throws RemoteException {

		}

		@Override
		public void onNotifyStatus(int downloadIndex, int downloadStatus,
				int downloadMsg, String downloadingLecture,
				int certificateResultCode, String certificateMsg)
				throws RemoteException {

		}

		@Override
		public void onGetFileInformation(int downloadIndex, int downloadLimit,
				int downloadLimitSeq, long courseStartDate, long courseEndDate,
				long certificateStartDate, long certificateEndDate)
				throws RemoteException {

		}

	}
}
