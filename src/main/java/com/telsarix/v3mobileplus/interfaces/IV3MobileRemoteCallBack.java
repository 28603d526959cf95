/*
 * Defines a Binder callback through which a remote process pushes scan and status events into this
 * process: command codes, detected-malware lists, threat-app data, root-check progress and status
 * updates. Stub is the receiving side. Its onTransact reads each transaction's arguments from the
 * Parcel and calls the matching abstract method. Proxy is the sending side. It writes the same
 * arguments in the same order and sends them with FLAG_ONEWAY, so the caller does not wait for the
 * receiver and no reply is read. asInterface returns the local Stub when the binder lives in this
 * process and wraps it in a Proxy otherwise.
 */
package com.telsarix.v3mobileplus.interfaces;

public interface IV3MobileRemoteCallBack extends android.os.IInterface
{
	public void remoteCallbackCommand(int nCMD) throws android.os.RemoteException;
	public void remoteCallbackMalwareDetection(java.util.List<com.telsarix.v3mobileplus.interfaces.DetectedMalwareInfo> detectedMalwareLists) throws android.os.RemoteException;
	public void remoteCallbackThreatAppData(String type) throws android.os.RemoteException;
	public void remoteCallbackThreatAppScanData(String info, String malScanRequestID)throws android.os.RemoteException;
	public void remoteCallbackRootCheckScanData(String info, int finished, int curScanCount, String scanRequestId) throws android.os.RemoteException;
	public void remoteCallbackPlusStatus(int status, String requestId) throws android.os.RemoteException;
	public static abstract class Stub extends android.os.Binder implements com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack
	{
		/**
		 * Every Proxy call writes this interface token first, and enforceInterface checks it in
		 * onTransact; both ends must use the identical string or the receiving side rejects the
		 * transaction.
		 */
		private static final java.lang.String DESCRIPTOR = "com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack";

		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			// Registering this object under DESCRIPTOR makes queryLocalInterface return it, which
			// lets asInterface hand in-process callers the Stub itself instead of a Proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack interface,
		 * generating a proxy if needed.
		 */
		public static com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack asInterface(android.os.IBinder obj)
		{
			if ((obj==null)) {
				return null;
			}
			// This returns non-null only when the binder is a local object attached with this
			// descriptor; for a binder from another process it returns null, and the object is
			// wrapped in a Proxy below.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack))) {
				return ((com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack)iin);
			}
			return new com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack.Stub.Proxy(obj);
		}

		@Override public android.os.IBinder asBinder()
		{
			return this;
		}

		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			// Each case number is the transaction code sent by the Proxy method of the same name:
			// 1 command, 2 malware list, 3 threat-app data, 4 threat-app scan data, 5 root-check
			// data, 6 status. Fields are read in exactly the order Proxy wrote them, so changing
			// either side alone would misread the arguments.
			switch (code)
			{
			case INTERFACE_TRANSACTION:
			{
				// INTERFACE_TRANSACTION is the framework's descriptor query, and it is answered
				// with the same token the Proxy writes.
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case 1:
			{
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();

				this.remoteCallbackCommand(_arg0);
				// Nothing is written to reply because the calls arrive one-way; returning true
				// marks the code as handled.
				return true;
			}
			case 2:
			{
				data.enforceInterface(DESCRIPTOR);
				java.util.List<com.telsarix.v3mobileplus.interfaces.DetectedMalwareInfo> _arg0;
				// Reads the count and the elements written by writeTypedList, using
				// DetectedMalwareInfo.CREATOR for each element; a null list sent by the Proxy
				// comes back as null, and an empty list comes back empty.
				_arg0 = data.createTypedArrayList(com.telsarix.v3mobileplus.interfaces.DetectedMalwareInfo.CREATOR);

				this.remoteCallbackMalwareDetection(_arg0);
				return true;
			}
			case 3:
			{
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();

				this.remoteCallbackThreatAppData(_arg0);
				return true;
			}
			case 4:
			{
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				String _arg1;
				_arg1 = data.readString();

				this.remoteCallbackThreatAppScanData(_arg0, _arg1);
				return true;
			}
			case 5:
			{
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				// The read order string, int, int, string must match the writes in the Proxy's
				// remoteCallbackRootCheckScanData: info, finished, curScanCount, scanRequestId.
				_arg0 = data.readString();
				int _arg1;
				_arg1 = data.readInt();
				int _arg2;
				_arg2 = data.readInt();
				String _arg3;
				_arg3 = data.readString();

				this.remoteCallbackRootCheckScanData(_arg0, _arg1, _arg2, _arg3);
				return true;
			}
			case 6:
			{
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				String _arg1;
				_arg1 = data.readString();

				this.remoteCallbackPlusStatus(_arg0, _arg1);
				return true;
			}
			}
			// Codes not listed above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client-side implementation that turns each interface call into a one-way transaction on
		 * the wrapped remote binder.
		 */
		private static class Proxy implements com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack
		{
			private android.os.IBinder mRemote;
			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}

			@Override public android.os.IBinder asBinder()
			{
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}


			@Override public void remoteCallbackCommand(int nCMD) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();

				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(nCMD);
					// With FLAG_ONEWAY and a null reply Parcel, the call returns once the data is
					// handed off, so an exception thrown inside the receiver's method never
					// reaches this caller.
					mRemote.transact(1, _data, null, android.os.IBinder.FLAG_ONEWAY);
				}
				finally
				{
					// Recycling in finally returns the Parcel to the pool even when transact
					// throws, for example a RemoteException from a dead binder.
					_data.recycle();
				}
			}

			@Override public void remoteCallbackMalwareDetection(java.util.List<com.telsarix.v3mobileplus.interfaces.DetectedMalwareInfo> detectedMalwareLists) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();

				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// writeTypedList writes the size and then each element; case 2 of onTransact
					// reads them back with createTypedArrayList.
					_data.writeTypedList(detectedMalwareLists);
					mRemote.transact(2, _data, null, android.os.IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}

			@Override public void remoteCallbackPlusStatus(int status, String requestId) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();

				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(status);
					_data.writeString(requestId);
					mRemote.transact(6, _data, null, android.os.IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}

			@Override public void remoteCallbackThreatAppData(String type) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();

				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(type);
					mRemote.transact(3, _data, null, android.os.IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}

			@Override public void remoteCallbackThreatAppScanData(String info, String malScanRequestID) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();

				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(info);
					_data.writeString(malScanRequestID);
					mRemote.transact(4, _data, null, android.os.IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}

			@Override public void remoteCallbackRootCheckScanData(String info, int finished, int curScanCount, String scanRequestId) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();

				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(info);
					_data.writeInt(finished);
					_data.writeInt(curScanCount);
					_data.writeString(scanRequestId);
					mRemote.transact(5, _data, null, android.os.IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
		}
	}
}
