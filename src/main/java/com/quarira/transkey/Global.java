/*
 * Holds process-wide static settings (a debug flag, two module mode integers and three version
 * strings) that any class can read or change. It also has a debug-only routine that reads Java
 * heap figures from Runtime and native heap figures from android.os.Debug.
 */
package com.quarira.transkey;

public class Global {
	
	/**
	 * Gates memoryStatusPrint; while false, that method returns at once without querying any
	 * memory figures.
	 */
	public static boolean debug = false;
	
	public static int CMVP_MODULE_SUPPORT_MODE = 0;
	public static int useModule = 0;
	
	public static final String majorVersion = "";
	public static final String minorVersion = "";
	public static final String patchVersion = "";
	
	
	// Builds memory usage figures when debugging is enabled
	public static void memoryStatusPrint(android.content.Context context) {
		if (Global.debug == true) {
			String availMem = "";
			String maxMem = "";
			String totalMem = "";
			String nativeFreeSize = "";
			String nativeHeapAllocatedSize = "";
			String nativeHeapSize = "";
			String usedMem = "";
			
			
			CipherUtil.decode("");
			// freeMemory is the free space inside the heap already allocated, not the space left
			// up to maxMemory.
			availMem = KeypadOptions.decode("") + Runtime.getRuntime().freeMemory();
			CipherUtil.decode("");
			maxMem = KeypadOptions.decode("") + Runtime.getRuntime().maxMemory();
			CipherUtil.decode("");
			totalMem = KeypadOptions.decode("") + Runtime.getRuntime().totalMemory();
			CipherUtil.decode("");
			nativeFreeSize = KeypadOptions.decode("") + android.os.Debug.getNativeHeapFreeSize();
			CipherUtil.decode("");
			// Dividing by 1024*1024 gives whole megabytes, truncated; for example 5,767,168 bytes
			// gives 5.
			nativeHeapAllocatedSize = KeypadOptions.decode("") + (android.os.Debug.getNativeHeapAllocatedSize()/(1024*1024));
			CipherUtil.decode("");
			nativeHeapSize = KeypadOptions.decode("") + (android.os.Debug.getNativeHeapSize()/(1024*1024));
			{
				int nativeHeapUsage = (int)(android.os.Debug.getNativeHeapAllocatedSize());
				{
					long totalMem2 = Runtime.getRuntime().totalMemory();
					// Used heap is total minus free; for example a 64 MB heap with 16 MB free
					// gives 48 MB used.
					long totalUsedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
					KeypadOptions.decode("");
					usedMem = CipherUtil.decode("") + totalUsedMem + KeypadOptions.decode("") + totalMem2;
				}
			}
		} 
	}
	
}
