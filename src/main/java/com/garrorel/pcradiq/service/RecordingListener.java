/*
 * Callbacks a recorder reports when a stream recording begins and ends.
 */
package com.garrorel.pcradiq.service;

public interface RecordingListener {
	public void     onRecordingStart(String url,String filename);
	public void     onRecordingStop(String url, String filename,int fileSize,boolean withErrors);	
}
