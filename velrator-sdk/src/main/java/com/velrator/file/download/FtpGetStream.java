/*
 * Downloads one remote file over a socket into an in-memory FtsStream, exchanging request and
 * response DTOs with the server. doGetFile runs the steps in a fixed order: open the stream over
 * localStream, connect, read the server's InitDto (nano, seq), send the auth request, then fetch
 * chunks in a loop, verify the MD5, and send an end marker. Connection, auth-response and stream
 * state live in fields, so the steps must run in this order. On every exit path, the finally block
 * closes the socket and stream and pushes the server's node list into the shared FtpClientConfig.
 */
package com.velrator.file.download;

import com.velrator.file.BaseFtp;
import com.velrator.file.FtpClientConfig;
import com.velrator.file.common.chunk.ChunkConfig;
import com.velrator.file.common.dto.FileDownloadAuthReqDto;
import com.velrator.file.common.dto.FileDownloadAuthRspDto;
import com.velrator.file.common.dto.FileDownloadDataReqDto;
import com.velrator.file.common.dto.FileDownloadDataRspDto;
import com.velrator.file.common.dto.InitDto;
import com.velrator.file.common.error.FtpException;
import com.velrator.file.common.file.FtsStream;
import com.velrator.file.common.helper.DtoStreamChunkHelper;
import com.velrator.file.common.helper.PasswordHelper;
import com.velrator.file.common.scrt.Des;
import com.velrator.file.helper.DesKeyHelper;
import com.velrator.file.helper.NetworkSpeedCtrlHelper;
import com.velrator.file.report.FtpGetReport;
import com.velrator.file.utils.NetUtil;
import com.velrator.file.utils.ThreadSleepUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.velrator.system.logging.LoggerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * 下载文件类.
 */
public class FtpGetStream extends BaseFtp {
	private static final Logger log = LoggerFactory
			.getLogger(FtpGetStream.class);

	/**
	 * When true, getFile waits sleepSeconds seconds before each chunk request. The field is
	 * static, so it affects every instance.
	 */
	public static boolean forTest = false;

	public static int sleepSeconds = 5;

	private String sysname;

	/**
	 * 交易码
	 */
	private String tranCode;

	/**
	 * 远程文件名
	 */
	private String remoteFileName;

	/**
	 * 本地文件名
	 */
	private String localFileName;

	/**
	 * A 512-byte buffer that the constructors allocate and check() hands to the FtsStream it opens
	 * for writing.
	 */
	private byte[] localStream;

	/**
	 * 目标系统名称
	 */
	private String targetSysname;

	/**
	 * 目标文件名
	 */
	private String targetFileName;

	/**
	 * 隔离系统名映射
	 */
	private String vsysmap;

	/**
	 * 是否需要加密传输
	 */
	private boolean scrtFlag;

	/**
	 * 压缩模式, 为空时不压缩
	 */
	private String compressMode;

	/**
	 * 挂载节点名称
	 */
	private String mountNodeName;

	private String lastRemoteFileName;

	private boolean pack;

	private long fileSize;

	/**
	 * Offset sent with each chunk request. It grows by the length of each chunk after decryption
	 * and decompression.
	 */
	private long position;
	private String md5;

	/**
	 * 配置文件
	 */
	private Properties prop;

	private FtpGetReport report;

	private Socket socket;
	private InputStream in;
	private OutputStream out;

	private InitDto initDto;
	private FileDownloadAuthReqDto authReqDto;
	private FileDownloadAuthRspDto authRspDto;
	private FileDownloadDataReqDto dataReqDto;
	private FileDownloadDataRspDto dataRspDto;

	/**
	 * Session id from the server's InitDto. It is copied into the stream and used in log lines and
	 * FtpExceptions.
	 */
	private long nano;

	/**
	 * Taken from the InitDto of the current connection. It is mixed into the auth password and the
	 * DES key, so both must be derived after the same connect.
	 */
	private String seq;

	/**
	 * Wait before each chunk request. The server sets it, and getFile raises it to
	 * NetworkSpeedCtrlHelper's value when that is larger.
	 */
	private int sleepTime;
	/**
	 * Piece size requested per chunk. It starts at 512*1024 = 524288, then auth replaces it and
	 * each data response replaces it again.
	 */
	private int nextPieceNum = 512 * 1024;

	/**
	 * Checksum from the final data response, passed to escFileStream.finish.
	 */
	private String fileMd5;

	/**
	 * Result of doGetFile. It is true only when the chunk loop stopped on a last-chunk flag rather
	 * than on the end flag alone.
	 */
	private boolean targetReturn = false;

	/**
	 * Built from the password MD5 and seq on the first encrypted chunk and reused for the rest of
	 * the download.
	 */
	private byte[] desKey;

	/**
	 * Base connect timeout. connect() replaces it with config.getConnectTimeout(), and attempt i
	 * waits i times this value.
	 */
	private int timeOutInterval = 20 * 1000;

	/**
	 * With a count of 1 the retry loops make one attempt, so with a 20000 base the timeout is
	 * 1*20000 = 20000.
	 */
	private int timeOutRetryCount = 1;

	private int currTimeOut;

	private FtsStream escFileStream;

	/**
	 * Copy of the stream's bytes, taken at the end of getFile.
	 */
	private byte[] fileBytes;

	/**
	 * @param remoteFile
	 *            待下载的远程文件名
	 * @param tranCode
	 *            交易码
	 * @param scrtFlag
	 *            是否加密
	 * @param compressFlag
	 *            是否压缩
	 * @param config
	 *            客户端配置
	 */
	public FtpGetStream(String remoteFile, String tranCode, boolean scrtFlag,
			boolean compressFlag, FtpClientConfig config) {
		this.config = config;
		this.remoteFileName = remoteFile;

		this.tranCode = tranCode;
		this.scrtFlag = scrtFlag;

		// Without the flag, compressMode stays null and the requests ask for no compression.
		if (compressFlag) {
			this.compressMode = "gzip";
		}
		this.config = config;

		this.localStream = new byte[512];
	}

	/**
	 * @param remoteFile
	 *            待下载的远程文件名
	 * @param tranCode
	 *            交易码
	 * @param mode
	 *            传输模式: 0:普通模式<br>
	 *            1:加密传输<br>
	 *            2:压缩传输<br>
	 *            3:加密+压缩
	 * @param config
	 *            客户端配置
	 */
	public FtpGetStream(String remoteFile, String tranCode, int mode,
			FtpClientConfig config) {
		boolean scrtFlag = false;
		boolean compressFlag = false;
		// Values outside 0–3 hit the default branch and behave like 0. For example, mode 3 sets
		// both flags, giving encrypted gzip transfer.
		switch (mode) {
		case 0:
			break;
		case 1:
			scrtFlag = true;
			break;
		case 2:
			compressFlag = true;
			break;
		case 3:
			scrtFlag = true;
			compressFlag = true;
			break;
		default:
			break;
		}

		this.tranCode = tranCode;
		this.remoteFileName = remoteFile;
		this.scrtFlag = scrtFlag;

		if (compressFlag) {
			this.compressMode = "gzip";
		}
		this.config = config;

		this.localStream = new byte[512];
	}

	/**
	 * 默认不加密, 不压缩.
	 * 
	 * @param remoteFileName
	 *            待下载的远程文件名
	 * @param tranCode
	 *            交易码
	 * @param config
	 *            客户端配置
	 */
	public FtpGetStream(String remoteFileName, String tranCode,
			FtpClientConfig config) {
		this(remoteFileName, tranCode, false, false, config);
	}

	/**
	 * Opens the in-memory stream for writing. It must run before connect, which writes nano into
	 * escFileStream.
	 */
	private void check() throws Exception {
		escFileStream = new FtsStream(localStream);
		this.escFileStream.openForWrite();
	}

	/**
	 * Builds the auth request from config and the setters' fields. The password is converted with
	 * seq, so this must follow a connect that has read the InitDto.
	 */
	private void initAuth() throws Exception {
		authReqDto = new FileDownloadAuthReqDto();
		authReqDto.setApiVersion(config.getApiVersion());
		authReqDto.setUid(config.getUid());
		authReqDto.setPasswd(PasswordHelper.convert(config.getPasswdMd5(), seq));
		authReqDto.setSysname(sysname);
		authReqDto.setFileName(remoteFileName);
		authReqDto.setTranCode(tranCode);
		authReqDto.setClientNodelistVersion(config.getNodelistVersion2());

		authReqDto.setVsysmap(vsysmap);
		authReqDto.setTargetSysname(targetSysname);
		authReqDto.setTargetFileName(targetFileName);
		authReqDto.setMountNodeName(mountNodeName);
		authReqDto.setCompressMode(compressMode);
		authReqDto.setByClient(byClient);
		authReqDto.setClientIp(config.getClientIp());
	}

	/**
	 * 下载文件, 默认更新节点列表
	 * 
	 * @return 是否成功下载
	 * @throws Exception
	 */
	public boolean doGetFile() throws Exception {
		// Uses a fresh report, so the caller can only see the boolean result.
		return doGetFile(true, new FtpGetReport());
	}

	/**
	 * @return 是否成功下载
	 * @throws Exception
	 */
	public boolean doGetFile(boolean ifUpateNodeList, FtpGetReport report)
			throws Exception {
		this.report = report;

		try {
			check();

			connect();
			report.setSussConnect(true);

			initAuth();
			auth();
			report.setAuth(true);

			// Reads the existence flag only after auth succeeded, since auth throws when isAuth is
			// false.
			boolean fileExists = authRspDto.isFileExists();
			report.setFileExists(fileExists);

			// Runs before the existence check, so the node list is updated even when the file is
			// missing. The finally block calls it again.
			updateConfig();

			// Returns false without transferring anything, and the finally block still closes the
			// connection.
			if (!fileExists) {
				log.warn(
						"nano:{}#\u6587\u4ef6\u4e0d\u5b58\u5728!#ipPort:{}:{}",
						new Object[] { nano, config.getServerIp(),
								config.getPort() });

				report.setSussGetFile(false);

				return false;
			}

			getFile(); // 下载

			// 校验当前全部文件Md5
			escFileStream.finish(fileMd5);

			// Runs while the socket is still open, before close in the finally block.
			report();
		} catch (IOException e) {
			LoggerManager.nbsdkLogger.error("IOException err", e);
			throw e;
		} catch (FtpException e) {
			LoggerManager.nbsdkLogger.error("nano:{}#\u4e0b\u8f7d\u5931\u8d25#errCode:{},errMsg:{}", e
					.getNano(), e.getCode(), e.getMessage(), e);

			throw e;
		} catch (Exception e) {
			LoggerManager.nbsdkLogger.error("", e);

			throw e;
		} finally {
			// Runs on success, early return and every exception. updateConfig does nothing if no
			// auth response was received.
			close();

			updateConfig();
		}

		report.setSussGetFile(targetReturn);

		return targetReturn;
	}

	/**
	 * 重定向检查.<br>
	 * 1、获取目标地址<br>
	 * 2、断开原先的连接<br>
	 * 3、重新连接目标地址<br>
	 * 4、重新认证<br>
	 * 5、获取文件大小<br>
	 * 
	 * @throws Exception
	 */
	private void reConnectCheck() throws Exception {
		// A null target or "1" keeps the current connection. Anything else must have the form
		// host:port: a missing port fails on ippt[1], and a non-numeric port fails in parseInt.
		String targetAddr = authRspDto.getTargetNodeAddr();
		if (null != targetAddr && !"1".equals(targetAddr)) {
			try {
				this.socket.close(); // 断开原先的连接
			} catch (Exception e) {
				;
			}

			// 重新连接
			String[] ippt = targetAddr.split(":");
			String ip = ippt[0].trim();
			int port = Integer.parseInt(ippt[1]);

			// The socket is closed first, with errors ignored, and the stream is closed before the
			// new connect.
			escFileStream.close();

			// 开始重新连接
			connect2(ip, port);
			report.setNano(nano);
			report.setSussConnect(true);

			// 重新认证, 获取文件大小
			initAuth();
			auth();
		}
	}

	/**
	 * Same handshake as connect(), but to the given address. It keeps the current timeOutInterval
	 * and also records the address in the stream.
	 */
	private void connect2(String ip, int port) throws Exception {
		log.info("\u5f00\u59cb\u91cd\u65b0\u5efa\u7acb\u4f20\u8f93\u8fde\u63a5{}:{}", ip, port);

		for (int i = 1; i <= timeOutRetryCount; i++) {
			try {
				// 每次重试超时时间递增
				currTimeOut = i * timeOutInterval;
				connect2(currTimeOut, ip, port);

				break;
			} catch (IOException e) {
				log.debug("nano:{}#connect failed#addr:{}:{}#\u8d85\u65f6\u6b21\u6570:{}, \u65f6\u95f4:{}",
						new Object[] { nano, ip, port, i, currTimeOut, e });

				if (i == timeOutRetryCount) {
					throw e;
				}
			}
		}

		in = this.socket.getInputStream();
		out = this.socket.getOutputStream();

		initDto = readDtoAndCheck(this.socket, in, InitDto.class);
		nano = initDto.getNano();

		seq = initDto.getSeq();

		escFileStream.setNano(nano);
		escFileStream.setPropAddr(ip + ":" + port);
	}

	/**
	 * Opens a new socket each attempt, so a failed attempt's socket is replaced.
	 */
	private void connect2(int timeout, String ip, int port) throws IOException,
			FtpException {
		socket = new Socket();

		SocketAddress socketAddress = new InetSocketAddress(ip, port);
		socket.connect(socketAddress, timeout);
	}

	/**
	 * 完整文件接收完成后, 向服务端发送结束标志.
	 * 
	 * @throws IOException
	 */
	private void report() throws IOException {
		// A data request with no position, carrying both the last-chunk and end flags, tells the
		// server the whole file was received.
		FileDownloadDataReqDto dataReqDto = new FileDownloadDataReqDto();

		ChunkConfig chunkConfig = new ChunkConfig();
		chunkConfig.setLastChunk(true);
		chunkConfig.setEnd(true);

		DtoStreamChunkHelper.writeAndFlushDto(out, dataReqDto, chunkConfig);
	}

	/**
	 * Throws FTSE2515 both when the configured client IP is empty and when NetUtil does not accept
	 * it as a local address.
	 */
	private void ipCheck() throws FtpException {
		String clientIp = config.getClientIp();

		if (StringUtils.isNotEmpty(clientIp)) {
			if (NetUtil.checkLocalIp(clientIp)) {
				log.debug("\u5ba2\u6237\u7aefIP\u5730\u5740\u6821\u9a8c\u6210\u529f\uff0cIP\uff1a{}", clientIp);
			} else {
				log.debug("\u5ba2\u6237\u7aefIP\u5730\u5740\u6821\u9a8c\u5931\u8d25\uff0cIP\uff1a{}", clientIp);
				throw new FtpException("FTSE2515", "\u5ba2\u6237\u7aefIP\u5730\u5740\u6821\u9a8c\u5931\u8d25\uff0cIP\uff1a" + clientIp);
			}
		} else {
			log.debug("\u5ba2\u6237\u7aefIP\u5730\u5740\u6821\u9a8c\u5931\u8d25\uff0cIP\uff1a{}", clientIp);
			throw new FtpException("FTSE2515", "\u5ba2\u6237\u7aefIP\u5730\u5740\u6821\u9a8c\u5931\u8d25\uff0cIP\uff1a" + clientIp);
		}
	}

	/**
	 * Does nothing before a successful auth response. Otherwise it passes the server's node list,
	 * node-list version and vsysmap to config.
	 */
	private void updateConfig() throws FtpException {
		if (authRspDto == null) {
			return;
		}

		config.updateConfig(authRspDto.getNodeList(),
				authRspDto.getServerNodelistVersion(), authRspDto.getVsysmap());
	}

	/**
	 * Connects to the configured server, then reads the InitDto, which must be the first message,
	 * to get nano and seq for auth.
	 */
	private void connect() throws Exception {
		log.info("\u5f00\u59cb\u5efa\u7acb\u4f20\u8f93\u8fde\u63a5{}:{}", config.getServerIp(), config.getPort());
		timeOutInterval = config.getConnectTimeout();

		for (int i = 1; i <= timeOutRetryCount; i++) {
			try {
				// 每次重试超时时间递增
				currTimeOut = i * timeOutInterval;
				connect(currTimeOut);

				break;
			} catch (IOException e) {
				log.debug("nano:{}#connect failed#addr:{}:{}#\u8d85\u65f6\u6b21\u6570:{}, \u65f6\u95f4:{}",
						new Object[] { nano, config.getServerIp(),
								config.getPort(), i, currTimeOut, e });

				// Only the final attempt's IOException is rethrown. Earlier failures are logged at
				// debug and retried with a longer timeout.
				if (i == timeOutRetryCount) {
					throw e;
				}
			}
		}

		in = this.socket.getInputStream();
		out = this.socket.getOutputStream();

		initDto = readDtoAndCheck(this.socket, in, InitDto.class);
		nano = initDto.getNano();

		seq = initDto.getSeq();

		escFileStream.setNano(nano);
	}

	private void connect(int timeout) throws IOException, FtpException {
		socket = new Socket();

		SocketAddress socketAddress = new InetSocketAddress(config
				.getServerIp(), config.getPort());
		socket.connect(socketAddress, timeout);
	}

	/**
	 * 登陆并获取系统中对应文件的信息（大小）
	 * 
	 * @throws Exception
	 */
	private void auth() throws Exception {
		// Sends the auth request and waits for the response on the same socket.
		DtoStreamChunkHelper.writeAndFlushDto(out, authReqDto);

		authRspDto = readDtoAndCheck(this.socket, in,
				FileDownloadAuthRspDto.class);
		// A rejected login becomes an FtpException carrying the server's error code, nano and
		// message.
		if (!authRspDto.isAuth()) {
			throw new FtpException(authRspDto.getErrCode(), authRspDto.getNano(),
					authRspDto.getErrMsg());
		}

		// The piece size, wait and pack flag set here become the starting values for getFile's
		// first request.
		nextPieceNum = authRspDto.getPieceNum();
		sleepTime = authRspDto.getSleepTime();
		pack = authRspDto.isPack();

		// File size and version are only recorded on the stream here; the chunk loop does not use
		// them.
		escFileStream.setPropFileSize(authRspDto.getFileSize());
		escFileStream.setPropFileVersion(authRspDto.getFileVersion());
	}

	/**
	 * 循环请求分片下载, 直到服务端返回结束或最后一个分片.
	 * 
	 * @throws Exception
	 */
	private void getFile() throws Exception {
		// Repeats request, response, decode and append until the server flags end or last chunk.
		// Each request carries the current position, so chunks are written in order.
		FileDownloadDataRspDto dataRspDto;
		do {
			if (forTest) {
				ThreadSleepUtil.sleepSecondIngoreEx(sleepSeconds);
			}

			// The larger wait wins. For example, server 0 and local 100 give a wait of 100.
			sleepTime = Math.max(sleepTime, NetworkSpeedCtrlHelper
					.getSleepTime());
			if (sleepTime > 0) {
				ThreadSleepUtil.sleepIngoreEx(sleepTime);
			}

			FileDownloadDataReqDto dataReqDto = new FileDownloadDataReqDto(position);
			dataReqDto.setByClient(byClient);

			dataReqDto.setCompressMode(this.compressMode);
			dataReqDto.setScrt(scrtFlag);
			dataReqDto.setPieceNum(nextPieceNum);

			DtoStreamChunkHelper.writeAndFlushDto(out, dataReqDto);

			dataRspDto = readDtoAndCheck(this.socket,
					in, FileDownloadDataRspDto.class);

			log.debug("nano:{}#\u5b8c\u6210\u5206\u7247\u4e0b\u8f7d#position:{},contLen:{},readLen:{}",
					new Object[] { nano, position, dataRspDto.getContLen(),
							dataRspDto.getReadLen() });

			// The smaller piece size wins. For example, server 524288 and local 262144 give 262144
			// for the next request.
			nextPieceNum = dataRspDto.getPieceNum();
			nextPieceNum = Math.min(nextPieceNum, NetworkSpeedCtrlHelper
					.getPieceNum());
			sleepTime = dataRspDto.getSleepTime();

			byte[] fileCont = dataRspDto.getFileCont();
			// Null or empty content leaves position unchanged, and the loop continues unless a
			// flag ends it.
			if ((fileCont != null) && (fileCont.length > 0)) {
				// Decryption comes first and decompression second. Reversing them would give the
				// decompressor encrypted bytes.
				if (dataRspDto.isScrt()) {
					if (desKey == null) {
						desKey = DesKeyHelper.convert(config.getPasswdMd5(),
								seq);
					}
					fileCont = Des.decryptDES(fileCont, desKey);
				}

				String compressMode = dataRspDto.getCompressMode();
				if (compressMode != null) {
					fileCont = decompress(fileCont, compressMode); // 解压
				}

				escFileStream.write(fileCont, fileCont.length);

				// Advancing by the decoded length keeps the next request's position in the file's
				// own byte count.
				this.position += fileCont.length;
			}
		} while (!(dataRspDto.isEnd() || (dataRspDto.isLastChunk())));

		// Must run before close(), which sets escFileStream to null.
		setFileBytes();

		targetReturn = dataRspDto.isLastChunk();

		// Comes from the response that ended the loop, and doGetFile checks it through finish.
		fileMd5 = dataRspDto.getMd5();
	}

	/**
	 * 关闭连接
	 */
	public void close() throws FtpException {
		// Setting socket to null makes a second close skip this block. An IOException becomes
		// FTSE0003 before the stream is closed.
		if (this.socket != null) {
			try {
				this.socket.close();

				this.socket = null;
			} catch (IOException e) {
				throw new FtpException("FTSE0003", nano);
			}
		}

		if (null != escFileStream) {
			escFileStream.close();

			escFileStream = null;
		}
	}

	/**
	 * Null until a download has run through getFile to the end of its loop.
	 */
	public byte[] getFileBytes() {
		return fileBytes;
	}

	private void setFileBytes() {
		// Null check, because close() may already have cleared the stream.
		if (escFileStream != null) {
			this.fileBytes = escFileStream.getFileBytes();
		}
	}

	public String getSysname() {
		return sysname;
	}

	public void setSysname(String sysname) {
		this.sysname = sysname;
	}

	public String getTranCode() {
		return tranCode;
	}

	public void setTranCode(String tranCode) {
		this.tranCode = tranCode;
	}

	public String getRemoteFileName() {
		return remoteFileName;
	}

	public void setRemoteFileName(String remoteFileName) {
		this.remoteFileName = remoteFileName;
	}

	public String getLocalFileName() {
		return localFileName;
	}

	public void setLocalFileName(String localFileName) {
		this.localFileName = localFileName;
	}

	public String getTargetSysname() {
		return targetSysname;
	}

	public void setTargetSysname(String targetSysname) {
		this.targetSysname = targetSysname;
	}

	public String getTargetFileName() {
		return targetFileName;
	}

	public void setTargetFileName(String targetFileName) {
		this.targetFileName = targetFileName;
	}

	public String getVsysmap() {
		return vsysmap;
	}

	public void setVsysmap(String vsysmap) {
		this.vsysmap = vsysmap;
	}

	public boolean isScrtFlag() {
		return scrtFlag;
	}

	public void setScrtFlag(boolean scrtFlag) {
		this.scrtFlag = scrtFlag;
	}

	public String getCompressMode() {
		return compressMode;
	}

	public void setCompressMode(String compressMode) {
		this.compressMode = compressMode;
	}

	public String getMountNodeName() {
		return mountNodeName;
	}

	public void setMountNodeName(String mountNodeName) {
		this.mountNodeName = mountNodeName;
	}

	/**
	 * Pack flag from the last auth response. It is false before auth.
	 */
	public boolean isPack() {
		return pack;
	}
}
