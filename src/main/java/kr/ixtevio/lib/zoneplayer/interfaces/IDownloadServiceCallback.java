/*
 * One-way binder callback that reports a pair of integers, versionCode and index, to a listener
 * that may live in another process. Proxy.valueChanged packs the interface token and both ints and
 * sends them without waiting for a reply; Stub.onTransact checks the token, reads the ints back in
 * the same order and calls the local implementation.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadServiceCallback extends IInterface {

	/**
	 * No-op implementation with a null binder, suitable for setDefaultImpl.
	 */
	public static class Default implements IDownloadServiceCallback {
		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void valueChanged(int versionCode, int index)
				throws RemoteException {

		}

	}

	public void valueChanged(int versionCode, int index) throws RemoteException;

	abstract class Stub extends Binder implements
			IDownloadServiceCallback {
		/**
		 * Proxy writes this token and onTransact enforces it, so the two sides must agree on it.
		 */
		private static final String DESCRIPTOR = "kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback";

		static final int TRANSACTION_valueChanged = 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an
		 * kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback interface,
		 * generating a proxy if needed.
		 */
		public static IDownloadServiceCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null
					&& iin instanceof IDownloadServiceCallback) {
				return (IDownloadServiceCallback) iin;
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
			case TRANSACTION_valueChanged:
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				int _arg1 = data.readInt();
				this.valueChanged(_arg0, _arg1);
				// No writeNoException here: the proxy sends this call one-way with no reply
				// parcel.
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDownloadServiceCallback {
			/**
			 * Process-wide fallback that Proxy calls when transact returns false; the first
			 * non-null value passed to setDefaultImpl sticks.
			 */
			public static IDownloadServiceCallback sDefaultImpl;
			private IBinder mRemote;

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
			public void valueChanged(int versionCode, int index)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(versionCode);
					_data.writeInt(index);
					// FLAG_ONEWAY returns without waiting for the remote method, so exceptions
					// thrown by the remote valueChanged never reach this caller and no reply is
					// read.
					boolean _status = mRemote
							.transact(Stub.TRANSACTION_valueChanged, _data, null,
									IBinder.FLAG_ONEWAY);
					if (!_status
							&& IDownloadServiceCallback.Stub.getDefaultImpl() != null) {
						IDownloadServiceCallback.Stub.getDefaultImpl()
								.valueChanged(versionCode, index);
						return;
					}
				} finally {
					// Only one parcel is obtained, since a one-way call has no reply to recycle.
					_data.recycle();
				}
			}
		}

		public static boolean setDefaultImpl(IDownloadServiceCallback impl) {
			if (Proxy.sDefaultImpl == null && impl != null) {
				Proxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}

		public static IDownloadServiceCallback getDefaultImpl() {
			return Proxy.sDefaultImpl;
		}
	}

}
