/*
 * String constants for store links and on-device file paths, each built from the app's package
 * name. Every value is computed once when the class is first loaded, so MyApp.getContext() must
 * already return a context then. APP_FULL_URL and FULL_APP_URL hold identical strings.
 */
package com.garrorel.pcradiq;

import android.os.Environment;

public final class Dependence {
	
	public static final String APP_URL = "market://details?id=" + MyApp.getContext().getPackageName();
	public static final String APP_FULL_URL = "https://play.google.com/store/apps/details?id=" + MyApp.getContext().getPackageName();
	public static final String FULL_APP_URL = "https://play.google.com/store/apps/details?id=" + MyApp.getContext().getPackageName();
	public static final String FILES_BASE_DIR = Environment.getExternalStorageDirectory() + "/Android/data/" + MyApp.getContext().getPackageName() + "/";

	public static final String IMAGES_BASE_DIR = Dependence.FILES_BASE_DIR + "Images/";
	public static final String RECORDING_DIR = Environment.getExternalStorageDirectory() + "/PCRadio recordings/";
	public static final String RADIO_LIST_FILE = FILES_BASE_DIR + "radio_list.xml";	
	public static final String RADIO_LIST_NEW_FILE = FILES_BASE_DIR + "radio_list_new.xml";
	public static final String RADIO_LIST_ZIP_FILE = FILES_BASE_DIR + "radio_list.zip";
}
