/*
 * Keeps an in-memory, process-wide list of wrapped IV, key and MAC key records per session id. It
 * is capped at 20 entries: the entry with the oldest creation time is dropped before a new one is
 * added. Lookups return only the first match. Inserting an id that is already present adds a
 * second entry rather than replacing the first.
 */
package com.dalleria.kswireless2.encdec;

import java.util.Vector;

public class KSW_EncDecDB {
	private static KSW_EncDecDB instance = new KSW_EncDecDB();
	private static Vector<KSW_EncDecData> db = new Vector<KSW_EncDecData>();

	private KSW_EncDecDB()
	{
		
	}
	
	/**
	 * Scans linearly for the smallest time, and ties keep the lower index. The list must be
	 * non-empty, which the size check in both callers ensures.
	 */
	private void deleteOldestValue()
	{
		int index = 0;
		long tmpTime = db.get(index).getTime();
		
		for(int i=1;i<db.size();i++)
		{
			if(db.get(i).getTime() < tmpTime)
			{
				tmpTime = db.get(i).getTime();
				index = i;
			}
		}
		
		db.remove(index);
	}
	
	public static KSW_EncDecDB getInstance()
	{
		if(instance == null) instance = new KSW_EncDecDB();
		if(db == null) db = new Vector<KSW_EncDecData>();
		
		return instance;
	}
	public void deleteValue(String sid)
	{
		for(int i=0;i<db.size();i++)
		{
			if(db.get(i).getSid().equals(sid))
			{
				// Stepping i back after a removal keeps the next element from being skipped.
				db.remove(i--);
			}
		}
	}
	
	
	public byte[] getValue(String sid)
	{
		KSW_EncDecData data = null;		
		// Assumes the three parts fit in 96 bytes, 32 each, as KSW_Dec reads them.
		byte[] merge_value = new byte[96];
		
		for(int i=0;i<db.size();i++)
		{
			if(db.get(i).getSid().equals(sid))
			{
				data = db.get(i);
				break;
			}
		}
		
		if(data == null) return null;
		byte[] iv  = data.getIv();
		byte[] key = data.getKey();
		byte[] mac = data.getMacKey();
		
		System.arraycopy(iv , 0,merge_value,0,iv.length);
		System.arraycopy(key, 0,merge_value,iv.length,key.length);
		System.arraycopy(mac, 0,merge_value,iv.length+key.length,mac.length);
		
		return merge_value;
	}
	
	public void insertValue(KSW_EncDecData data)
	{
		if(db.size() > 19)
		{
			deleteOldestValue();
		}
		
		db.add(data);
	}
	
	public void insertValue(String sid, byte[] iv, byte[] key, byte[] macKey)
	{
		if(db.size() > 19)
		{
			deleteOldestValue();
		}
		KSW_EncDecData data = new KSW_EncDecData(sid,iv,key,macKey);
		db.add(data);
	}
	
	public void deleteAllValue()
	{
		db.clear();
	}
}
