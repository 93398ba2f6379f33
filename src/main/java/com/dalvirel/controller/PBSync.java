package com.dalvirel.controller;

import android.content.Context;
import android.content.Intent;

import com.dalvirel.service.BackendService;
import com.dalvirel.util.MyLog;
import com.dalvirel.util.Utils;

public class PBSync {
	static PBSync instance = new PBSync();

	public static PBSync getInstance() {
		return instance;
	}

	protected PBSync() {

	}

	/**
	 * A pending profile edit (service type 3) is started before the avatar sync (type 1). The
	 * avatar sync starts on every call.
	 */
	public void sync(final Context mContext) {
		// Do sync meta data first
		Utils util = Utils.getInstance();

		MyLog.d("PBSync", "Sync Profile");
		// Detect pending update information
		boolean pendingEdit = util.getPreferenceBoolean("pending_edit_profile",
				mContext, false);
		if (pendingEdit) {
			Intent intentService = new Intent(mContext, BackendService.class);
			intentService.putExtra("service_type", BackendService.SERVICE_EDIT_PROFILE);
			mContext.startService(intentService);
		}
		MyLog.d("PBSync", "Sync Avatar");
		// Sync Avatar
		Intent intent = new Intent(mContext, BackendService.class);
		intent.putExtra("service_type", BackendService.SERVICE_SYNC_AVATAR);

		mContext.startService(intent);
	}

	/**
	 * Service type 4 uploads the avatar image at the given index.
	 */
	public void uploadAvatar(final Context mContext, final int imageIndex) {
		Intent intent = new Intent(mContext, BackendService.class);
		intent.putExtra("service_type", BackendService.SERVICE_UPLOAD_AVATAR);
		intent.putExtra("index", imageIndex);
		mContext.startService(intent);
	}
}
