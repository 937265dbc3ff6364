/*
 * A manual driver that uploads a fixed byte payload as a stream, prints the remote name the server
 * returns, then downloads a fixed remote path into memory and prints it as text. Each helper gets
 * the shared FtpClientConfig instance and builds a one-shot transfer object. The file-based
 * helpers putFile and getFile follow the same pattern but write to and read from local paths.
 */
package com.velrator.file;

import com.velrator.file.download.FtpGet;
import com.velrator.file.download.FtpGetStream;
import com.velrator.file.upload.FtpPut;
import com.velrator.file.upload.FtpPutStream;

public class MainTest {

	public static void main(String[] args) throws Exception {
		// The bound of 1 runs the upload and download pair once; raise it to repeat the round
		// trip.
		for (int i =0; i < 1; i++) {
			String localFileName = "/Volumes/Work/ESB/FTP/fsv3-20170703/abc.txt";
			String remoteFileName = "demo.txt";
			String tranCode = "fts001";
			String filePath = "";
			remoteFileName = "stream.txt";
			// The returned name replaces the one that was passed in.
			remoteFileName = putStream("TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTGGGGGGGGGGGGGGGGGGGGGGGGGG".getBytes("UTF-8"), remoteFileName, tranCode);
			System.out.println(remoteFileName);
			// The download reads this fixed absolute path, not the name that putStream returned.
			remoteFileName = "/demo/fts001/stream.txt";
			byte[] rBytes = getStream(remoteFileName, tranCode);
			System.out.println(rBytes == null ? null : new String(rBytes));
		}
	}
	
	public static String putFile(String localFileName, String remoteFileName, String tranCode, String filePath) throws Exception {
		FtpClientConfig config = FtpClientConfig.getInstance();
		FtpPut ftpPut = new FtpPut(localFileName, remoteFileName, tranCode, true, true, config, null);
		return ftpPut.doPutFile();
	}
	
	public static boolean getFile(String remoteFileName, String localFileName, String tranCode, String filePath) throws Exception {
		FtpClientConfig config = FtpClientConfig.getInstance();
		FtpGet ftpGet = new FtpGet(remoteFileName, localFileName, tranCode, true, true, false , config, null);
		return ftpGet.doGetFile();
	}
	
	public static String putStream(byte[] localStream, String remoteFileName, String tranCode) throws Exception {
		FtpClientConfig config = FtpClientConfig.getInstance();
		FtpPutStream fts = new FtpPutStream(localStream, remoteFileName, tranCode, true, true, config, null);
		return fts.doPutFile();
	}
	
	/**
	 * The result is null when doGetFile reports false, so main then prints "null".
	 */
	public static byte[] getStream(String remoteFileName, String tranCode) throws Exception {
		byte[] rBytes = null;
		FtpClientConfig config = FtpClientConfig.getInstance();
		FtpGetStream fgs = new FtpGetStream(remoteFileName, tranCode, true, true, config);
		if (fgs.doGetFile()) {
			rBytes = fgs.getFileBytes();
		}
		return rBytes;
	}

}
