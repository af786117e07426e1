/*
 * Copies an HTTP audio stream to a file on a background thread, starting a new thread for each
 * startRecording call, until asked to stop. A shared AtomicBoolean carries the stop request from
 * the caller's thread to the copying thread, and also serves as the recording state read by
 * isStopRecording. The listener receives onRecordingStart once the connection and file are open.
 * It receives onRecordingStop when copying ends, with the byte count, or with zero and withErrors
 * set after any exception.
 */
package com.garrorel.pcradiq.service;

import android.util.Log;

import com.garrorel.pcradiq.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class StreamRecorder {
	static String tag="StreamRecorder";
    static boolean inDebug = true;
    /**
     * True means not recording. It starts true, so a new recorder reports idle.
     */
    private AtomicBoolean stopRecord=new AtomicBoolean(true);
	public static void log(String msg)
    {
    	if(inDebug && msg!=null)
    		Log.i(tag,msg);
    }
	
	public void startRecording(final String url,final String filename,final RecordingListener listener)
	{
		// Set before the thread starts, so isStopRecording is already false when this returns,
		// before the connection opens.
		stopRecord.set(false);
		new Thread(new Runnable() {		
			@Override
			public void run() {
				try
                {
                    log("startRecording");
                    URL urlConnection =  new URL(url);
                    HttpURLConnection connection = (HttpURLConnection)urlConnection.openConnection();
                    connection.setDoInput(true);
                    // Connecting and each read are bounded to 5 s, so a stalled stream ends the
                    // recording with errors.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    FileUtils.checkDir(filename);
                    File file = new File(filename);
                    FileOutputStream fileOutput = new FileOutputStream(file,false);
                    // Copies in chunks of up to 1024 bytes; downloadedSize counts the bytes
                    // written to the file.
                    byte[] buffer = new byte[1024];
                    int slen = 0,downloadedSize=0;
                    
                    listener.onRecordingStart(url, filename);
                    // The stop flag is checked only after read returns, so a stop request takes
                    // effect once the next chunk arrives or the read times out. A read result of
                    // zero or less ends recording.
                    while (((slen = inputStream.read(buffer)) > 0) && !isStopRecording())
                    {
                        fileOutput.write(buffer,0,slen);
                        downloadedSize += slen;
                    }
                    fileOutput.close();
                    inputStream.close();
                    connection.disconnect();
                    // An empty recording leaves no file behind. The listener is still told, with
                    // size 0 and no error.
                    if(downloadedSize == 0) file.delete();
                    else log("recorded "+downloadedSize);
                    listener.onRecordingStop(url, filename,downloadedSize,false);

                } catch (Exception e) {
					e.printStackTrace();
					// Any failure, whether in connecting, a timeout or a file error, is reported
					// as a stop with size 0 and withErrors true.
					listener.onRecordingStop(url, filename,0,true);
				}                
				
			}
		}).start();
	}
	
    /**
     * True while idle or after stopRecording; false from the moment startRecording is called.
     */
    public boolean isStopRecording()
    {
        return stopRecord.get();
    }
	
	public void stopRecording()
	{
		stopRecord.set(true);
	}


}
