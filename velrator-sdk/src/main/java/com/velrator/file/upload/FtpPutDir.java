package com.velrator.file.upload;

import com.velrator.file.BaseFtp;
import com.velrator.file.FtpClientConfig;
import com.velrator.file.common.error.FtpException;
import com.velrator.file.common.file.FtsFile;
import com.velrator.file.common.utils.FileUtil;
import com.velrator.file.report.FtpPutReport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 功 能	： 上传文件夹
 */
public class FtpPutDir extends BaseFtp {
	private static final Logger log = LoggerFactory.getLogger(FtpPutDir.class);
	public static boolean forTest = false;
	public static int sleepSeconds = 5;
	/*-----------------------------------------------------------变量------------------------------------------------------------------*/
	private int mode = 0;
	private String sysname;
	private String tranCode; // 交易码 配置组名称
	private String remoteFileName; // 远程文件名称 如：多层目录 ab/cd/ef
	private String localFileName; // 本地文件名称
	private boolean fileRename; // 是否远程目录指定的是文件名称
	private boolean subDir = false;
	private String targetSysname;
	private String targetFileName;
	private String vsysmap;
	private boolean sync;
	private boolean scrtFlag;
	private boolean pieceFlag;
	private String compressMode;
	private boolean pack;
	private boolean dontRoute;
	private String lastRemoteFileName;
	private long fileSize;
	private long position;
	private String md5;
	private FtsFile escFile; // 远程终端 文件对象
	private Properties prop;
	private FtpPutReport report;
	private String remoteTmpFileMd5; // 远程文件系统 临时文件的md5值,仅用于前后一致性判断
	private boolean resumeFlag; // 续传标识 true 续传，false 重传

	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private String returnFilePath; // 文件解决后返回的文件名称， 本地加密时为本地临时文件名称
	private byte[] desKey; // 加密密钥

	// 工作变量区域
	private final int bufLen = 1024 * 1024;
	private int timeOutInterval = 20 * 1000; // 数据时间间隔，时间间隔内没有数据后抛出异常
	private int timeOutRetryCount = 1;
	private int currTimeOut;
	private long startTime = 0; // 开始传输时间
	/*-----------------------------------------------------------变量------------------------------------------------------------------*/

	/**
	 * 功能： 上传文件夹
	 * 
	 * @param localFileName
	 *            本地文件目录
	 * @param remoteFileName
	 *            远程路径目录，不含分组名 在相对地址中此值可以采用 ../aa/bb
	 * @param tranCode
	 *            配置组名称
	 * @param subDir
	 *            是否处理子目录 true 处理子目录
	 * @param mode
	 *            包括：加密/压缩/断点 配置值
	 * @param config
	 */
	public FtpPutDir(String localFileName, String remoteFileName, String tranCode, boolean subDir, int mode,
			FtpClientConfig config) {
		boolean scrtFlag = false;
		boolean compressFlag = false;
		boolean pieceFlag = false;

		// 模式值：1 加密，2 压缩，4 断点，可组合
		if (mode != 0) {
			// Only the exact values 1 to 7 set flags; mode 0 or any value outside 1 to 7 leaves
			// encryption, compression and resume all off, though the raw mode is still stored.
			if (mode == 1) {
				scrtFlag = true;
			} else if (mode == 2) {
				compressFlag = true;
			} else if (mode == 3) {
				scrtFlag = true;
				compressFlag = true;
			} else if (mode == 4) {
				pieceFlag = true;
			} else if (mode == 5) {
				scrtFlag = true;
				pieceFlag = true;
			} else if (mode == 6) {
				compressFlag = true;
				pieceFlag = true;
			} else if (mode == 7) {
				scrtFlag = true;
				compressFlag = true;
				pieceFlag = true;
			}
		}

		// The raw mode, not the derived flags, is what each per-file FtpPut receives, so the flags
		// decoded here do not reach the uploads.
		this.mode = mode;

		this.subDir = subDir;
		this.tranCode = tranCode;
		this.localFileName = localFileName;
		this.remoteFileName = remoteFileName;

		this.scrtFlag = scrtFlag;
		if (compressFlag) {
			// Compression is recorded only as the mode name; compressMode stays null when the
			// compress bit is absent.
			this.compressMode = "gzip";
		}
		this.pieceFlag = pieceFlag;
		this.config = config;
	}

	/**
	 * 功能：先进行检查避免出错，本地地址不能是文件
	 */
	private void check() throws IOException, FtpException {
		File lf = new File(this.localFileName);
		// A missing local path passes this check; only an existing regular file is rejected.
		if (lf.exists() && lf.isFile()) {
			throw new FtpException("FTSE0525");
		}
	}

	/**
	 * 功能：上传文件夹及其子目录下所有内容
	 */
	public void doPutFileDir() throws Exception {
		List<String> fileDirPathList = new ArrayList<String>();

		try {
			// 先进行检查避免出错，本地地址不能是文件
			this.check();
			// The list is filled in place; with subDir false only the top-level directory is
			// listed.
			FileUtil.getlocalFileList(fileDirPathList, new File(this.localFileName), this.subDir);
			log.info("文件夹[{}]包含文件数：{}", this.localFileName, fileDirPathList.size());

			String rf;
			FtpPut ftpPut;
			for (String localFileAbsolutePath : fileDirPathList) {
				String remoteName = this.remoteFileName + File.separator
						+ localFileAbsolutePath.substring(this.localFileName.length() + 1);
				// Each upload takes the config passed to this constructor.
				ftpPut = new FtpPut(localFileAbsolutePath, remoteName, this.tranCode, this.mode,
						this.config, null);
				rf = ftpPut.doPutFile();
				log.info("上传文件[{}] 到 [{}]", localFileAbsolutePath, rf);
			}
		} catch (Exception e) {
			// Any failure stops the loop at that file and is passed on to the caller; files already
			// sent stay uploaded.
			log.error("上传文件夹出错！", e);
			throw e;
		}
	}

	public static void main(String[] args) throws Exception {
		FtpPutDir ftpPutDir = null;
		try {
			ftpPutDir = new FtpPutDir("/Volumes/Work/ESB/show/fts/sampleuser/fts001", "rr", "fts001", false,
					0, FtpClientConfig.getInstance());
		} catch (FtpException e) {
			e.printStackTrace();
		}
		// If construction threw, ftpPutDir is still null here.
		ftpPutDir.doPutFileDir();
	}
}
