/*
 * Persists two volume tables, earphone and loudspeaker, as sparse Integer maps serialized into the
 * LorlaTorData entry "volume_info". It expands them into, or collapses them from, one flat int
 * array laid out as earphone steps followed by loudspeaker steps, with steps taken from
 * SdkConfig's logLevel, and -1 marks an unset slot. loadObject fills each unset slot with the
 * nearest stored value above it; saveObject keeps only the points where the value drops while
 * walking down from the top step, so loading what was saved rebuilds the same curve.
 * LorlaTorData.init must have run first.
 */
package com.ralbevan.mobile.audio;

import com.ralbevan.mobile.sdk.core.SdkConfig;
import com.ralbevan.mobile.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class LorlaTorDataVolInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Keys are step indexes relative to the start of each half of the array, so both maps use
	 * 0..steps-1.
	 */
	private HashMap<Integer, Integer> earphoneMap;

	private HashMap<Integer, Integer> loudspeakerMap;

	/**
	 * Transient and false by default; it only switches on logging.
	 */
	private transient boolean debug = false;

	public LorlaTorDataVolInfo() {
		earphoneMap = new HashMap<Integer, Integer>();
		loudspeakerMap = new HashMap<Integer, Integer>();
	}

	private void convertMap2Array(HashMap<Integer, Integer> map, int[] ratioVolArray,
			int offSet, int steps) {
		int iValue = -1;
		int i;
		if (debug) {
			Logger.info("yy-audio", "--load---");
		}
		Iterator<Entry<Integer, Integer>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Integer> entry = it.next();

			// Keys must lie in 0..steps-1; a larger key writes into the other half or past the
			// array, which throws an ArrayIndexOutOfBoundsException that loadObject does not
			// catch.
			i = (Integer) entry.getKey();

			ratioVolArray[offSet + i] = (Integer) entry.getValue();

			if (debug) {
				Logger.info("yy-audio", "key=" + entry.getKey()
						+ ",value=" + entry.getValue());
			}
		}
		// Walks down from the top step and copies the last stored value into each -1 slot below
		// it; slots above the highest stored value stay -1.
		for (i = offSet + steps - 1; i >= offSet; i--) {
			if (ratioVolArray[i] != -1) {
				iValue = ratioVolArray[i];
			} else {
				if (iValue != -1) {
					ratioVolArray[i] = iValue;
				}
			}
		}
		if (debug) {
			for (i = offSet; i < offSet+steps; i++) {
				Logger.info("yy-audio","i=" + i + ",ratio=" + ratioVolArray[i]);
			}
		}
	}

	/**
	 * The array must hold at least 2*steps slots; every slot is reset to -1 first, so it is all -1
	 * when nothing is stored. The loaded maps are merged into this instance's maps.
	 */
	public void loadObject(int[] ratioVolArray) {
		try {
			int steps = SdkConfig.getInstance().logLevel;

			for (int i = 0; i < ratioVolArray.length; i++) {
				ratioVolArray[i] = -1;
			}

			// inst throws IllegalStateException if LorlaTorData was never initialised; that
			// exception is not caught here.
			byte[] data = LorlaTorData.inst().get("volume_info");

			if (data != null) {
				ByteArrayInputStream byteIs = new ByteArrayInputStream(data);
				ObjectInputStream inputStream;
				inputStream = new ObjectInputStream(byteIs);

				LorlaTorDataVolInfo lorlaTorDataVolInfo = (LorlaTorDataVolInfo) inputStream
						.readObject();
				earphoneMap.putAll(lorlaTorDataVolInfo.earphoneMap);
				loudspeakerMap.putAll(lorlaTorDataVolInfo.loudspeakerMap);
				inputStream.close();
				byteIs.close();

				convertMap2Array(earphoneMap, ratioVolArray, 0, steps);
				// The loudspeaker half starts at offset steps, right after the earphone half.
				convertMap2Array(loudspeakerMap, ratioVolArray, steps, steps);
			}

		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void convertArray2Map(HashMap<Integer, Integer> map,
			int[] ratioVolArray, int offSet, int steps) {
		int iValue = -1;
		int i;
		// Example with steps 4 and array [3,-1,8,4]: index 3 stores 4, index 2 (8 is not below 4)
		// and index 1 are overwritten with 4, and index 0 stores 3, giving map {3:4, 0:3} and
		// array [3,4,4,4].
		for (i = offSet + steps - 1; i >= offSet; i--) {
			if (iValue == -1) {
				if (ratioVolArray[i] != -1) {
					iValue = ratioVolArray[i];
					map.put(i - offSet, ratioVolArray[i]);
				}
			} else {
				if (ratioVolArray[i] != -1 && ratioVolArray[i] < iValue) {
					map.put(i - offSet, ratioVolArray[i]);
					iValue = ratioVolArray[i];
				} else {
					// Unset slots and values not below the current one are overwritten in the
					// caller's array, so after saving, the array matches what loadObject would
					// rebuild.
					ratioVolArray[i] = iValue;
				}
			}
		}
		if (debug) {
			Logger.info("yy-audio", "--save---");
			for (i = offSet; i < offSet+steps; i++) {
				Logger.info("yy-audio","i=" + i + ",ratio=" + ratioVolArray[i]);
			}

			Iterator<Entry<Integer, Integer>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, Integer> entry = it.next();

				Logger.info("yy-audio","key=" + entry.getKey() + ",value=" + entry.getValue());
			}
		}
	}

	/**
	 * The maps are cleared so stale points don't survive. The result goes only into LorlaTorData
	 * memory; it reaches disk on LorlaTorData.save or release. The caller's array is modified.
	 */
	public void saveObject(int[] ratioVolArray) {
		try {
			int steps = SdkConfig.getInstance().logLevel;
			earphoneMap.clear();
			loudspeakerMap.clear();
			convertArray2Map(earphoneMap, ratioVolArray, 0, steps);
			convertArray2Map(loudspeakerMap, ratioVolArray, steps, steps);

			ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
			ObjectOutputStream outputStream;
			outputStream = new ObjectOutputStream(byteOs);
			// Serializes this object; the transient debug flag is left out, so only the two maps
			// are stored.
			outputStream.writeObject(this);
			final byte[] data = byteOs.toByteArray();
			outputStream.close();
			byteOs.close();

			// Replaces any previous "volume_info" entry.
			LorlaTorData.inst().put("volume_info", data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
