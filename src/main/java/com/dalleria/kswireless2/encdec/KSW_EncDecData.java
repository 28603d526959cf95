/*
 * Holds one session's id, its three wrapped values and its creation time in milliseconds. The time
 * is fixed at construction and lets KSW_EncDecDB choose which entry to evict. The setters store
 * the given arrays by reference.
 */
package com.dalleria.kswireless2.encdec;

public class KSW_EncDecData {

	private String sid = "";
	private byte[] iv = null;
	private byte[] key = null;
	private byte[] macKey = null;
	private long time = System.currentTimeMillis();
	
	public KSW_EncDecData(String sid, byte[] iv, byte[]key, byte[]macKey)
	{
		setSid(sid);
		setIv(iv);
		setKey(key);
		setMacKey(macKey);
	}
	

	public byte[] getIv() {
		return iv;
	}

	public byte[] getKey() {
		return key;
	}

	public byte[] getMacKey() {
		return macKey;
	}

	public String getSid() {
		return sid;
	}
	
	public long getTime()
	{
		return time;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}
	
	public void setMacKey(byte[] macKey) {
		this.macKey = macKey;
	}
	
	public void setSid(String sid) {
		this.sid = sid;
	}

}
