/*
 * Static holder shared across the process. KSW_Enc's three-argument constructor sets SERVERCERT
 * and SID and encFnc reads them, so all instances share one id and one certificate. clear resets
 * only those two, leaving INPUTDATA and RESULT unchanged.
 */
package com.dalleria.kswireless2.encdec;

public class KSW_EncDecManager 
{
	private static String SERVERCERT = "";
	private static String INPUTDATA = "";
	private static String RESULT = "";
	private static String SID = "";
	
	public static void clear()
	{
		SERVERCERT = "";
		SID = "";
	}
		
	public static String getINPUTDATA() {
		return INPUTDATA;
	}
	
	public static String getRESULT() {
		return RESULT;
	}
	
	public static String getSERVERCERT() {
		return SERVERCERT;
	}
	
	public static String getSID() {
		return SID;
	}
	
	public static void setINPUTDATA(String inputData) {
		INPUTDATA = inputData;
	}
	
	public static void setRESULT(String result) {
		RESULT = result;
	}
	
	public static void setSERVERCERT(String serverCert) {
		SERVERCERT = serverCert;
	}
	
	public static void setSID(String sid) {
		SID = sid;
	}
}
