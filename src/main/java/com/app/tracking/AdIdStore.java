/*
 * Holds the identifiers and AES key that every tracking message reads, as static fields shared
 * across threads, and fetches the advertising ID from Google Play services off the main thread.
 * Callers use one of two entry points. One stores the given ad ID and common UUID and then fetches
 * the Google ad ID on a new thread. The other stores the shop ID, key and unique ID and then
 * fetches the ad ID itself on a new thread. Getters return whatever was last written, which may be
 * null until a background fetch finishes.
 */
package com.app.tracking;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdIdStore {
	private static String CommonUUID;
	private static volatile String ShopID;
	private static volatile String AesKey;
	private static volatile String UniqueID;

	private static volatile String AdId;
	private static volatile String GoogleAdId;

	/**
	 * Stores the values right away so that events sent before the thread finishes still carry
	 * them. updateAdIdInfo writes the same values again after its fetch.
	 */
	public static void updateAdIdInBackground(final Context context, final String shopID, final String aesKey, final String uniqueID){
		ShopID = shopID;
		AesKey = aesKey;
		UniqueID = uniqueID;
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs on the new thread, so the main-thread check in updateAdIdInfo passes and
				// the blocking lookup can proceed.
				updateAdIdInfo(context, shopID, aesKey, uniqueID);
			}
		});
		
		thread.start();
	}
	
	public static void startAdIdUpdate(String adID, String commonUUID, String shop_id, String aesKey, String uniqueID, final Context ctx) {
		AdId = adID;
		CommonUUID = commonUUID;
		ShopID = shop_id;
		AesKey = aesKey;
		UniqueID = uniqueID;
		TrackingUtil.log("updateAdId2 Start2");
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				TrackingUtil.log("updateAdGoogleIdSynchronized Start3");
				updateGoogleAdId(ctx);
					
			}
		});
		th.start();
	}

	public static String getAdId() {
		return AdId;
	}

	public static String getCommonUuid() {
		return CommonUUID;
	}

	public static String getShopId() {
		return ShopID;
	}

	public static String getAesKey() {
		return AesKey;
	}

	public static String getUniqueId() {
		return UniqueID;
	}
	
	public static String getGoogleAdId() {
		return GoogleAdId;
	}

	public static void updateGoogleAdId(Context ctx) {
		String id = null;

		try {
			// getAdvertisingIdInfo blocks, so a call from the main thread only logs. The return
			// skips the assignment below, which leaves GoogleAdId unchanged.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				TrackingUtil.log("cannot update advertising id from main thread!");
				return;
			}
			
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient
					.getAdvertisingIdInfo(ctx);
			id = adInfo.getId();
		} catch (IOException e) {
			TrackingUtil
					.log("Google Play Services not available - " + e.getMessage());
		} catch (GooglePlayServicesNotAvailableException e) {
			TrackingUtil
					.log("Google Play Services not available - " + e.getMessage());
		} catch (GooglePlayServicesRepairableException e) {
			TrackingUtil
					.log("Google Play Services not available - " + e.getMessage());
		} catch (Exception e) {
			TrackingUtil
					.log("Google Play Services not available - " + e.getMessage());
		}

		// Also reached after any caught failure, so a failed lookup sets GoogleAdId to null
		// instead of keeping an older value.
		GoogleAdId = id;
	}

	public static void updateAdIdInfo(Context ctx, String shopID,
			String aesKey, String uniqueID) {
		try {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				TrackingUtil.log("cannot update advertising id from main thread!");
				return;
			}
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
			TrackingUtil.log("info.getId() : " + adInfo.getId());
			// Set only on success; any caught failure leaves AdId unchanged.
			AdId = adInfo.getId();
		} catch (IOException e) {
			TrackingUtil.log("Google Play Services not available - " + e.getMessage());
		} catch (GooglePlayServicesNotAvailableException e) {
			TrackingUtil.log("Google Play Services not available - " + e.getMessage());
		} catch (GooglePlayServicesRepairableException e) {
			TrackingUtil.log("Google Play Services not available - " + e.getMessage());
		}  catch (Exception e) {
			TrackingUtil.log("Google Play Services not available - " + e.getMessage());
		}

		// Runs after success or any caught failure, but not after the main-thread return.
		ShopID = shopID;
		AesKey = aesKey;
		UniqueID = uniqueID;
	}
}
