/*
 * Keeps one process-wide, synchronized map from string keys to byte arrays and persists it as a
 * single Java-serialized file named by FILE_NAME in SdkEnvironment.configOutputDir. init must run
 * first: it builds the instance and merges the file into it, and inst throws IllegalStateException
 * until then. Puts reach disk only on save or release, which writes the whole map. Other classes,
 * such as the volume-info code, store their own serialized bytes under a key.
 */
package com.ralbevan.mobile.audio;

import android.content.Context;

import com.ralbevan.mobile.sdk.core.DeviceUtils;
import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.util.SdkEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public final class LorlaTorData implements Serializable{
	private static final long serialVersionUID = 1L;

	private static final String FILE_NAME = "polly_config";

	/**
	 * Transient, so only mMap is written to the file.
	 */
	private transient Context mContext;
	private HashMap<String, byte[]> mMap;

	private LorlaTorData(Context context){
		mContext = context;
		mMap = new HashMap<String, byte[]>();
	}

	public synchronized void put(String key, byte[] data){
		mMap.put(key, data);
	}

	public synchronized byte[] get(String key){
		return mMap.get(key);
	}

	public synchronized void load(){
		ObjectInputStream inputStream = null;
		try {
			byte[] data = DeviceUtils.readFileBytes(new File(SdkEnvironment.configOutputDir, FILE_NAME));
			// A null read leaves the map as it is, empty right after init.
			if(data == null){
				return;
			}
			ByteArrayInputStream byteIs = new ByteArrayInputStream(data);
			inputStream = new ObjectInputStream(byteIs);
			LorlaTorData lorlaTorData = (LorlaTorData)inputStream.readObject();
			// Merges rather than replaces: keys put before load survive unless the file has the
			// same key, in which case the file's bytes win.
			mMap.putAll(lorlaTorData.mMap);
		} catch (IOException e) {
			Logger.errorWithThrowable("yy-biz", "LorlaTorData load failed", e);
		}catch (Exception e) {
			// Any other failure, such as a cast error, is logged and leaves the map unchanged,
			// since the merge is the last step.
			Logger.errorWithThrowable("yy-biz", "LorlaTorData unknown error when loading", e);
		}finally {
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					Logger.warnWithThrowable("yy-biz", "close LorlaTorData input stream failed", e);
				}
			}
		}
	}

	public synchronized void save(){
		ObjectOutputStream outputStream = null;
		try {
			ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
			outputStream = new ObjectOutputStream(byteOs);
			// Serializes this object, which writes mMap only; the context is transient and the
			// singleton field is static.
			outputStream.writeObject(this);
			outputStream.flush();
			byte[] data = byteOs.toByteArray();
			DeviceUtils.writeFileBytes(new File(SdkEnvironment.configOutputDir, FILE_NAME), data);
		} catch (IOException e) {
			Logger.debug("yy-biz", "LorlaTorData not found when saving");
		} finally {
			if(outputStream != null){
				try {
					outputStream.close();
				} catch (IOException e) {
					Logger.warn("yy-biz", "close LorlaTorData output stream failed");
				}
			}
		}
	}

	private transient static LorlaTorData sInstance = null;

	public static void init(Context context){
		// Calling init again replaces the instance, dropping any unsaved puts made on the previous
		// one.
		sInstance = new LorlaTorData(context);
		sInstance.load();
		Logger.info("yy-audio", "[sdkdata]## init & load ##");
	}

	/**
	 * Saves but keeps the instance, so inst still works after release.
	 */
	public static void release(){
		if(sInstance != null){
			sInstance.save();
			Logger.info("yy-audio", "[sdkdata]## save & released ##");
		}
	}

	public static LorlaTorData inst(){
		if(sInstance == null){
			throw new IllegalStateException("LorlaTorData is not inited!");
		}
		return sInstance;
	}
}
