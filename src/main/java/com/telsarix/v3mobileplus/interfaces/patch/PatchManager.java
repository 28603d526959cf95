/*
 * Checks in the background whether a newer build has been published than the one installed, and
 * reports the answer to the registered listeners. checkPatch or checkPatchWithTimeout stores a
 * listener list and starts a ThreadDownLoadVerFile. That thread downloads an INI file, reads the
 * fourth dot-separated field of its build number, compares it with the installed versionCode and
 * calls notify. stopPatch interrupts the latest thread and reports false itself. The worker thread
 * reads the listener lists and the timeout from shared fields.
 */
package com.telsarix.v3mobileplus.interfaces.patch;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultListener;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultWithTimeoutListener;
import com.telsarix.v3mobileplus.interfaces.http.HttpConnectionMgr;
import com.telsarix.v3mobileplus.interfaces.parser.IniParser;

import java.io.InputStream;
import java.util.ArrayList;

public class PatchManager
{
	private static final String V3_M_P_PACKAGE = "com.telsarix.v3mobileplus";
	
	private static final String BLDINFO_URL = "http://update.example/v3mobileplus/BldInfo.ini";
	/**
	 * split takes a regular expression, so the dot is escaped; an unescaped "." would match every
	 * character and leave no parts.
	 */
	private static final String DELIM = "\\.";
	private static final String SECTION_NAME = "Build";
	private static final String KEY_NAME = "BuildNumber";
	
	private static final int TIMEOUT_MAX = 20*1000;
	/**
	 * Passed unchanged to the HTTP connection, and the worker reads it only when it connects, so
	 * setTimeout must come before that point to take effect.
	 */
	private int mTimeOut = TIMEOUT_MAX;
	
	private ThreadDownLoadVerFile mThreadDnFile = null;
	
	private ArrayList<V3MobilePlusResultListener> mListener = null;
	
	private ArrayList<V3MobilePlusResultWithTimeoutListener> mTimeoutListener = null;
	
	public PatchManager()
	{

	}
	
	/**
	 * Each list is called whenever it is set, so once both checkPatch and checkPatchWithTimeout
	 * have been used, every result reaches both lists. Listeners run on the calling thread, which
	 * is the worker thread for normal results.
	 */
	private void notify(boolean hasNewVersion)
	{
		if(mListener != null && mListener.size() > 0)
		{
			for (V3MobilePlusResultListener listener : mListener)
			{
				listener.OnPatchState(hasNewVersion);
			}
		}
		
		if(mTimeoutListener != null && mTimeoutListener.size() > 0)
		{
			for (V3MobilePlusResultWithTimeoutListener listener : mTimeoutListener)
			{
				listener.OnPatchState(hasNewVersion);
			}
		}		
	}
	
	class ThreadDownLoadVerFile extends Thread
	{
		private Context mContext;
		
		ThreadDownLoadVerFile(Context _ctx)
		{
			mContext = _ctx;
		}
		
		private int getCurrentVersion()
		{
			int iCurVer = 0;
			
			try 
			{
				PackageManager pm = mContext.getPackageManager();
				
				// If the package is absent, the exception is swallowed and 0 is returned, so any
				// positive published number counts as newer.
				PackageInfo pkgInfo = pm.getPackageInfo(V3_M_P_PACKAGE, PackageManager.GET_META_DATA);
				iCurVer = pkgInfo.versionCode;
			} 
			catch (Exception e) 
			{
			}
			
			return iCurVer;
		}
		
		private int getNewVersion()
		{
			int iNewVer = 0;
			
			try 
			{
				HttpConnectionMgr hc = new HttpConnectionMgr();
				int connectResult = hc.setUrlAndConnection(BLDINFO_URL, mTimeOut);
				
				if(connectResult < 0) {
					return 0;
				}
				InputStream ini = hc.getInputStreamFromInternet();
				if(ini == null){
					return 0;
				}
				IniParser iParser = new IniParser();
				iParser.load(ini);
				
				String buildNumber = iParser.getProperty(SECTION_NAME, KEY_NAME);
				String[] buildNumberParts = null;
				
				if(buildNumber!= null && buildNumber.length() > 0)
					buildNumberParts = buildNumber.split(DELIM);
				
				iNewVer = Integer.valueOf(buildNumberParts[3]);
			}
	 		catch(Exception e)
	 		{
	 		}
			
			return iNewVer;
		}
		
			
		public void run() 
		{
			try
			{
				int iCurver = 0;
				int iNewVer = 0;
				boolean hasNewVersion = false;
				
				iNewVer = getNewVersion();
				iCurver = getCurrentVersion();
				
				if(iNewVer > iCurver)
				{
					hasNewVersion = true;
				}
				// Skips notifying once stopPatch has interrupted this thread, because stopPatch
				// reports false on its own.
				if( Thread.currentThread().isInterrupted() == false ) 
				{
					// The call is qualified because Thread inherits Object.notify(), which hides
					// the outer notify(boolean) from an unqualified call inside this inner class.
					PatchManager.this.notify(hasNewVersion);
				}
			}
			catch(Exception e)
	 		{
	 		}

		}
	}
	
	public void checkPatch(Context _ctx, ArrayList<V3MobilePlusResultListener> listener)
	{
		mListener = listener;

		mThreadDnFile = new ThreadDownLoadVerFile(_ctx);
	    // Each call replaces mThreadDnFile, so stopPatch can interrupt only the most recently
	    // started check.
	    mThreadDnFile.start();
	}
	
	public void checkPatchWithTimeout(Context ctx, ArrayList<V3MobilePlusResultWithTimeoutListener> listener){
		
		mTimeoutListener = listener;

		mThreadDnFile = new ThreadDownLoadVerFile(ctx);
	    mThreadDnFile.start();
	}
	
	public void stopPatch()
	{
		if(mThreadDnFile != null && mThreadDnFile.isAlive())
		{
			mThreadDnFile.interrupt();
			// Reported at once, without waiting for the interrupted thread to end.
			notify(false);
		}
	}

	public void setTimeout(int _msec){
		mTimeOut = _msec;
	}

}
