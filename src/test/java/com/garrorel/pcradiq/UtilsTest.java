/*
 * Checks FileUtils reading, unpacking and deleting, CallListener's mapping of call states,
 * FileDownloader's error results, and StreamRecorder ending a stalled recording. Files go to a
 * JUnit temporary folder; the download test resets the app state first so that the local
 * RadioServer is running.
 */
package com.garrorel.pcradiq;

import static org.junit.Assert.*;

import android.telephony.TelephonyManager;

import com.garrorel.pcradiq.service.RecordingListener;
import com.garrorel.pcradiq.service.StreamRecorder;
import com.garrorel.pcradiq.utils.CallListener;
import com.garrorel.pcradiq.utils.DownloadResult;
import com.garrorel.pcradiq.utils.FileDownloader;
import com.garrorel.pcradiq.utils.ICallStateListener;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.garrorel.pcradiq.utils.FileUtils.*;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// jobs 1, 2: reading, deleting and unpacking the list files
	@Test
	public void files() throws Exception {
		File d = tmp.getRoot();
		// A missing file reads as an empty string instead of throwing.
		assertEquals("", readFile(d + "/none"));
		Files.write(new File(d, "f").toPath(), "a\r\nb".getBytes());
		// Lines are rejoined with \n and a final \n: "a\r\nb" becomes "a\nb\n".
		assertEquals("a\nb\n", readFile(d + "/f"));
		File z = new File(d, "l.zip");
		try (ZipOutputStream o = new ZipOutputStream(new FileOutputStream(z))) {
			o.putNextEntry(new ZipEntry("x.xml"));
			o.write("<x/>".getBytes());
			o.putNextEntry(new ZipEntry("s/y.xml"));
			o.write("y".getBytes());
		}
		unpackZipFiles(z.getPath(), d + "/u/", "p");
		assertEquals("<x/>\n", readFile(d + "/u/x.xml"));
		// A missing archive is expected to throw rather than report failure.
		assertThrows(Exception.class, () -> unpackZipFiles(d + "/none.zip", d + "/v/", "p"));
		// Deleting a non-empty folder returns true; deleting one that is gone returns false.
		assertTrue(deleteFile(d + "/u"));
		assertFalse(new File(d, "u").exists());
		assertFalse(deleteFile(d + "/u"));
	}

	// job 20: each call state gives exactly one callback
	@Test
	public void callStates() {
		StringBuilder s = new StringBuilder();
		CallListener l = new CallListener(new ICallStateListener() {
			public void onIdle() { s.append('i'); }
			public void onCall() { s.append('c'); }
			public void onOffHook() { s.append('o'); }
		});
		// Ringing maps to onCall, off-hook to onOffHook and idle to onIdle, each exactly once,
		// giving "coi".
		l.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "");
		l.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
		l.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
		assertEquals("coi", s.toString());
	}

	// job 2: 404 gives NOT_FOUND (then the backup server), unreachable gives NETWORK_ERROR
	@Test
	public void downloadErrors() throws Exception {
		TestSupport.reset();
		DownloadResult[] r = new DownloadResult[1];
		String f = tmp.getRoot() + "/d.zip";
		assertFalse(FileDownloader.download("http://127.0.0.1/nothing.png", null, f, (a, c) -> r[0] = c));
		assertEquals(DownloadResult.NOT_FOUND, r[0]);
		// Nothing listens on port 1, so the connection is refused and the result is NETWORK_ERROR.
		assertFalse(FileDownloader.download("http://127.0.0.1:1/", null, f, (a, c) -> r[0] = c));
		assertEquals(DownloadResult.NETWORK_ERROR, r[0]);
		// Neither failed download leaves a file behind.
		assertFalse(new File(f).exists());
	}

	// job 6: a stream that stalls ends the recording with errors, so a stop is not lost
	@Test
	public void recordingStalls() throws Exception {
		// Port 0 picks a free port; the socket accepts on loopback only.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket c = s.accept()) {
					// Headers are followed by 15 s of silence, longer than waitFor's 10 s, so the
					// recording must end without data arriving.
					c.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
					Thread.sleep(15000);
				} catch (Exception e) {
				}
			}).start();
			boolean[] withErrors = {false};
			StreamRecorder r = new StreamRecorder();
			r.startRecording("http://localhost:" + s.getLocalPort() + "/", tmp.getRoot() + "/r.aac", new RecordingListener() {
				public void onRecordingStart(String url, String filename) {}
				public void onRecordingStop(String url, String filename, int size, boolean err) { withErrors[0] = err; }
			});
			// Stop is called at once, while the recorder waits on the silent stream; the listener
			// must still report an end with errors.
			r.stopRecording();
			TestSupport.waitFor(() -> withErrors[0]);
		}
	}
}
