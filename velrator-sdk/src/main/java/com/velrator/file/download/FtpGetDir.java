/*
 * Downloads a remote directory tree into a local directory. doGetFlieList opens one connection,
 * reads the server's opening message for the session id (nano) and seq, authenticates, optionally
 * moves to another node named by the server, asks for the listing and closes the connection.
 * doGetFileDir then maps each listed remote path to a path under the local directory and fetches
 * it with a separate FtpGet. The socket, its streams, nano and seq are shared fields that each
 * connect overwrites, so a call to auth must follow the connect whose seq it uses.
 */
package com.velrator.file.download;

import com.velrator.file.BaseFtp;
import com.velrator.file.FtpClientConfig;
import com.velrator.file.common.dto.FileListAuthReqDto;
import com.velrator.file.common.dto.FileListAuthRspDto;
import com.velrator.file.common.dto.FileListReqDto;
import com.velrator.file.common.dto.FileListRspDto;
import com.velrator.file.common.dto.InitDto;
import com.velrator.file.common.error.FtpException;
import com.velrator.file.common.file.FtsFile;
import com.velrator.file.common.helper.DtoStreamChunkHelper;
import com.velrator.file.common.helper.PasswordHelper;
import com.velrator.file.common.utils.GsonUtil;
import com.velrator.file.report.FtpGetReport;
import com.velrator.file.utils.NetUtil;
import com.velrator.system.logging.LoggerManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * FTP获取文件/文件夹信息
 */
public class FtpGetDir extends BaseFtp {

	/**
	 * 用于批量测试
	 */
	public static boolean forTest = false;
	
	/**
	 * 用于批量测试
	 */
	public static int sleepSeconds = 5;

	/**
	 * 源系统标识
	 */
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
	 * 目标系统标识
	 */
	private String targetSysname;

	/**
	 * 目标文件名
	 */
	private String targetFileName;

	/**
	 * 交易定制信息
	 */
	private String vsysmap;

	/**
	 * 传输文件加密标识
	 */
	private boolean scrtFlag;

	/**
	 * 压缩模式
	 */
	private String compressMode;

	/**
	 * 挂载节点名称
	 */
	private String mountNodeName;

	/**
	 * 上次检索的文件
	 */
	private String lastRemoteFileName;

	/**
	 * 文件是否打包
	 */
	private boolean pack;
	
	/**
	 * 是否分块传输
	 */
	private boolean pieceFlag;
	
	/**
	 * 文件大小
	 */
	private long fileSize;

	/**
	 * 文件断点（上级填）
	 */
	private long position;

	/**
	 * MD5校验码（上级填）
	 */
	private String md5;
	
	/**
	 * Closed and cleared by close() when set.
	 */
	private FtsFile escFile;

	/**
	 * 配置文件信息
	 */
	private Properties prop;

	/**
	 * 下载报文反馈
	 */
	private FtpGetReport report;
	
	/**
	 * Replaced on every connect or connect2; in and out are taken from the socket of the latest
	 * connection.
	 */
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	
	private InitDto initDto;
	private FileListAuthReqDto authReqDto;
	private FileListAuthRspDto authRspDto;
	private FileListReqDto fileListReqDto;
	private FileListRspDto fileListRspDto;
	
	/**
	 * Session id from the latest opening message; logged and sent in the list request.
	 */
	private long nano;
	/**
	 * seq from the latest opening message; auth combines it with the stored password MD5, so it
	 * changes after each reconnect.
	 */
	private String seq;
	
	/**
	 * connect() overwrites this with config.getConnectTimeout(), so the 20 second default only
	 * applies if connect2 ran first.
	 */
	private int timeOutInterval = 20*1000;	//缺省连接超时时间:20秒
	/**
	 * Attempt i waits i*timeOutInterval, e.g. with 3 tries and 20000 ms the waits are 20, 40 and
	 * 60 seconds; with the default 1 there is a single attempt.
	 */
	private int timeOutRetryCount = 1;		//缺省重连次数
	private int currTimeOut;				//当次连接实际超时时间：为第i次连接时i*timeOutInterval的结果
	
	private long startTime = 0;
	
	/**
	 * Handed unchanged to each per-file FtpGet; only the six-argument constructor sets it,
	 * otherwise it stays 0.
	 */
	private int mode = 0;
	
	/**
	 * Sent as the sub flag of the list request.
	 */
	boolean subDir = false;
	
	/**
	 * 文件列表获取
	 * 
	 * @param remoteFile
	 *            String,远程文件名
	 * @param localFile
	 *            String,本地文件名
	 * @param scrtFlag
	 *            boolean,传输文件加密标识
	 */
	private FtpGetDir(String remoteFile, String localFile, boolean scrtFlag, FtpClientConfig config) throws FtpException {
		// Leaves tranCode, compressMode and mode unset, so compressMode is null and mode is 0.
		this.config=config;
		this.remoteFileName = remoteFile;
		this.localFileName = localFile;
		this.scrtFlag = scrtFlag;
	}
	public FtpGetDir(String remoteFileName, String localFileName, String tranCode, FtpClientConfig config) {
		// All flags false: compressMode stays null and mode stays 0.
		this(remoteFileName, localFileName, tranCode, false, false, false, config);
	}
	
	/**
	 * 构造方法
	 * 
	 * @param remoteFileName
	 *            String,远程文件名
	 * @param localFileName
	 *            String,本地文件名
	 */
	public FtpGetDir(String remoteFileName, String localFileName, String tranCode, boolean scrtFlag, boolean compressFlag, boolean pieceFlag, FtpClientConfig config) {
		this.remoteFileName = remoteFileName;
		this.localFileName = localFileName;
		this.tranCode = tranCode;
		this.scrtFlag = scrtFlag;
		this.pieceFlag = pieceFlag;
		// Compression is only ever expressed as "gzip"; without the flag compressMode stays null.
		// mode is not set here and stays 0, the value later passed to each FtpGet.
		if(compressFlag){
			this.compressMode = "gzip";
		}
		this.config=config;
	}
	
	/**
	 * 重载方法
	 * 
	 * @param remoteFileName
	 *            String,远程文件名
	 * @param localFileName
	 *            String,本地文件名
	 * @param tranCode
	 *            String,交易码
	 * @param mode
	 *            int,下载模式(0:普通下载1:安全下载2：压缩传输 3:安全压缩传输 4:分块传输  5:安全分块传输  6: 压缩分块传输   7:   安全压缩分块传输)
	 */
	public  FtpGetDir(String remoteFileName, String localFileName, String tranCode,boolean subDir, int mode, FtpClientConfig config) {
		boolean scrtFlag = false;
		boolean compressFlag = false;
		boolean pieceFlag = false;
		// mode works as bits: 1 adds security, 2 adds compression, 4 adds pieces; e.g. 5 = 1 + 4
		// turns on scrtFlag and pieceFlag. A value outside 0 to 7 sets no flag but is still stored
		// and passed on to FtpGet.
		if (mode == 0) {
		} else if (mode == 1) {
			scrtFlag = true;
		} else if (mode == 2) {
			compressFlag  = true;
		} else if (mode == 3) {
			scrtFlag = true;
			compressFlag  = true;
		} else if (mode == 4) {
			pieceFlag = true;
		} else if (mode == 5) {
			scrtFlag = true;
			pieceFlag = true;
		} else if (mode == 6) {
			compressFlag  = true;
			pieceFlag = true;
		} else if (mode == 7) {
			scrtFlag = true;
			compressFlag  = true;
			pieceFlag = true;
		}
		
		this.mode=mode;
		this.subDir=subDir;
		this.tranCode = tranCode;
		this.localFileName = localFileName;
		this.remoteFileName = remoteFileName;
		this.scrtFlag = scrtFlag;
		if(compressFlag){
			this.compressMode = "gzip";
		}
		this.pieceFlag = pieceFlag;
		this.config = config;
	}
	
	
	/**
	 * 检查本地路径是否合法(不能是已存在的文件)
	 * 
	 */
	private void check() throws IOException, FtpException {

		File lf = new File(localFileName);

		// Only an existing regular file is rejected; a missing path or an existing directory
		// passes.
		if (lf.exists() && lf.isFile()) {
			throw new FtpException("FTSE0525");
		}

	}
	
	//权限验证
    private void auth() throws Exception
    {
    	authReqDto=new FileListAuthReqDto();
    	authReqDto.setUid(config.getUid());
    	// Uses the seq of the connection just opened, so auth must run after connect or connect2
    	// and before any other request.
    	authReqDto.setPasswd(PasswordHelper.convert(config.getPasswdMd5(), seq));
    	authReqDto.setTranCode(tranCode);
    	authReqDto.setCompressMode(compressMode);
    	authReqDto.setByClient(byClient);
    	authReqDto.setClientIp(config.getClientIp());
    	authReqDto.setRemoreFileDir(remoteFileName);

    	LoggerManager.nbsdkLogger.info("nano:{}#开始进行权限校验",nano);
    	DtoStreamChunkHelper.writeAndFlushDto(out, authReqDto);

    	authRspDto = readDtoAndCheck(socket, in, FileListAuthRspDto.class);
    	
    	// A refusal becomes an FtpException carrying the server's code, nano and message.
    	if (!authRspDto.isAuth()) {
    		LoggerManager.nbsdkLogger.error("nano:{}#权限校验失败",nano);
    		throw new FtpException(authRspDto.getErrCode(), authRspDto.getNano(), authRspDto.getErrMsg());
    	} else {
    		LoggerManager.nbsdkLogger.info("nano:{}#权限校验通过",nano);
    	}
    }
    
    /**
     * 下载目录下的文件
     * 
     * @return 是否全部下载完成
     */
    public boolean doGetFileDir() {
		// true only when the listing and every per-file download return without throwing; any
		// exception is logged and turns the result into false, and files already fetched stay on
		// disk.
		boolean targetReturn = false;
		try {
			check();											// 检查本地路径是否合法
			// A failed listing throws, so the method reports false instead of an empty success.
			List<String> fileDirPathList=doGetFlieList();
			LoggerManager.nbsdkLogger.info("获取文件列表,文件数:{}",fileDirPathList.size());
			for(String remoteName:fileDirPathList) {
				// Strips the requested directory and one separator from the listed path, e.g.
				// remoteFileName "/data/in" (length 8) and remoteName "/data/in/a/b.txt" give
				// substring(9) = "a/b.txt". A listed path shorter than that throws and ends the
				// loop through the generic catch.
				String localFileAbsolutePath = localFileName+File.separator+remoteName.substring(remoteFileName.length()+1);
				// A name that resolves outside the local directory, such as one containing "..",
				// stops the whole loop at that entry.
				if (!isInsideDir(new File(localFileName + File.separator), new File(localFileAbsolutePath))) {
					throw new IOException("本地文件路径超出下载目录: " + localFileAbsolutePath);
				}
				LoggerManager.nbsdkLogger.info("下载文件[{}] 到 [{}]",remoteName,localFileAbsolutePath);
				// Each file is fetched over its own connection built from the config passed to this
				// object, reusing the same transaction code and download mode.
				FtpGet ftpGet = new FtpGet(remoteName,localFileAbsolutePath,this.tranCode,this.mode,this.config,null);
				ftpGet.doGetFile();
			}
			targetReturn = true;
		} catch (IOException e) {
			LoggerManager.nbsdkLogger.error("IOException err", e);
		} catch (FtpException e) {
			LoggerManager.nbsdkLogger.debug("nano:{}#下载失败#errCode:{},errMsg:{}",e.getNano(),e.getCode(),e.getMessage(),e);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return targetReturn;
	}
    
    
    /**
     * Compares canonical paths, which resolve "." and ".." and symbolic links. The added trailing
     * separator keeps "/out" from matching "/outside/x", and the base directory itself does not
     * count as inside.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}
    
    public List<String> doGetFlieList() throws Exception {
		List<String> list = new ArrayList<String>();
		try {
			// Order matters: connect reads nano and seq, auth needs seq, and reConnectCheck needs
			// the auth response.
			connect();
			auth();
			reConnectCheck();
			// 获取文件列表
			list = getFileList();
		} catch (Exception e) {
			LoggerManager.nbsdkLogger.error("获取文件列表失败！", e);
			throw e;
		} finally {
			// Runs on success and failure; a close error is dropped so it cannot hide the listing
			// result or exception. The connection is therefore gone before the per-file downloads
			// start.
			try{close();}catch (FtpException e) {}
		}
		return list;
	}
    
    private List<String> getFileList() throws Exception {
		fileListReqDto = new FileListReqDto();
		fileListReqDto.setNano(nano);
		fileListReqDto.setRemoreFileDir(remoteFileName);
		// Everything fits in one chunk, and at most 1000 names are asked for; no follow-up request
		// is sent, so only what this single response carries is returned.
		fileListReqDto.setLastChunk(true);
		fileListReqDto.setEnd(true);
		fileListReqDto.setMaxFileNum(1000);
		fileListReqDto.setSubFlag(subDir);
		DtoStreamChunkHelper.writeAndFlushDto(out, fileListReqDto);
		fileListRspDto = readDtoAndCheck(socket, in, FileListRspDto.class);
		LoggerManager.nbsdkLogger.debug(fileListRspDto.getFileList());
		// The response carries the file list as a JSON array of path strings; a null or malformed
		// value makes this throw, which the caller passes on.
		return GsonUtil.fromJson(fileListRspDto.getFileList(), List.class);
    }
    
    private void reConnectCheck() throws Exception
    {
    	//如果上一步进行权限校验分配了其他传输真服务端，则重新建立后续传输连接
    	String targetAddr=authRspDto.getTargetNodeAddr();
    	// A null address or "1" keeps the current connection; any other value is read as
    	// "host:port".
    	if(null != targetAddr && !"1".equals(targetAddr))
    	{
    		try {
				// The old socket is closed before the new one is opened, and a failure closing it
				// is ignored.
				socket.close();
			} catch (Exception e) {
			}
    		// Text without ":" or with a non-numeric port throws here, and the exception reaches
    		// doGetFlieList.
    		String[] ippt=targetAddr.split(":");
    		String ip=ippt[0].trim();
    		int port=Integer.parseInt(ippt[1]);
    		connect2(ip, port);
        	// The new node sends its own opening message with a new seq, so authentication has to
        	// be repeated on it.
        	auth();
    	}
    }
    
    /**
     * Same retry loop as connect() but to the given address, and it keeps the timeout interval
     * connect() already loaded.
     */
    private void connect2(String ip, int port) throws Exception {
		LoggerManager.nbsdkLogger.info("开始重新建立传输连接{}:{}",ip,port);
		//连接超时策略
		for(int i=1;i<=this.timeOutRetryCount;i++)
		{
			try {
				this.currTimeOut=i*timeOutInterval;
				connect2(this.currTimeOut, ip, port);
				break;
			} catch (IOException e) {
				LoggerManager.nbsdkLogger.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}",nano, ip, port,i,this.currTimeOut,e);
				if(i==this.timeOutRetryCount)
				{
					throw e;
				}
			}
		}
		
		in = socket.getInputStream();
		out = socket.getOutputStream();
		// The server's opening message is read before anything is sent; its nano and seq replace
		// the previous ones.
		initDto = readDtoAndCheck(socket, in, InitDto.class);
		nano=initDto.getNano();
		seq=initDto.getSeq();
	}
	
	private void connect2(int timeout, String ip, int port) throws IOException, FtpException {
		socket = new Socket();
		SocketAddress socketAddress = new InetSocketAddress(ip, port);
		socket.connect(socketAddress, timeout);
	}
	
	//校验配置的客户端IP地址是否是合法的(本机内网、外网IP地址)
    private void ipCheck() throws FtpException {
		String clientIp=config.getClientIp();
		if(StringUtils.isNotEmpty(clientIp)) {
			if(!NetUtil.checkLocalIp(clientIp)) {
				LoggerManager.nbsdkLogger.debug("客户端IP地址校验失败，IP：{}",clientIp);
				throw new FtpException("FTSE2515","客户端IP地址校验失败，IP："+clientIp);
			}else {
				LoggerManager.nbsdkLogger.debug("客户端IP地址校验成功，IP：{}",clientIp);
			}
		}else {
			LoggerManager.nbsdkLogger.debug("客户端IP地址校验失败，IP：{}",clientIp);
			throw new FtpException("FTSE2515","客户端IP地址校验失败，IP："+clientIp);
		}
	}
    
    /**
	 * 连接服务的
	 * 
	 * @throws Exception
	 */
	private void connect() throws Exception {
		LoggerManager.nbsdkLogger.info("开始建立传输连接{}:{}",config.getServerIp(),config.getPort());
		//连接超时策略
		timeOutInterval=config.getConnectTimeout();
		for(int i=1;i<=this.timeOutRetryCount;i++)
		{
			try {
				this.currTimeOut=i*timeOutInterval;
				connect(this.currTimeOut);
				break;
			} catch (IOException e) {
				LoggerManager.nbsdkLogger.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}",nano, config.getServerIp(), config.getPort(),i,this.currTimeOut,e);
				// Only the last failed attempt's IOException is thrown; earlier ones are only
				// logged.
				if(i==this.timeOutRetryCount)
				{
					throw e;
				}
			}
		}
		
		in = socket.getInputStream();
		out = socket.getOutputStream();
		initDto = readDtoAndCheck(socket, in, InitDto.class);
		nano=initDto.getNano();
		seq=initDto.getSeq();
	}
	
	/**
	 * A new Socket per attempt, since a Socket whose connect failed is not reused.
	 */
	private void connect(int timeout) throws IOException, FtpException {
		socket = new Socket();
		SocketAddress socketAddress = new InetSocketAddress(config.getServerIp(), config.getPort());
		socket.connect(socketAddress, timeout);
	}
	
	/**
	 * 关闭socket与文件
	 * 
	 * @throws FtpException
	 */
	public void close() throws FtpException {
		// socket is nulled after closing, so a second call does nothing. If socket.close fails the
		// method throws FTSE0003 before escFile is touched.
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
				throw new FtpException("FTSE0003",nano);
			}
		}
		if (escFile != null) {
			escFile.close();
			escFile = null;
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

	/**
	 * Read both by the list request and by the prefix stripping in doGetFileDir, so it must be set
	 * before doGetFileDir.
	 */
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

	/**
	 * Sent in the authentication request; the constructors only ever set "gzip" or leave it null.
	 */
	public void setCompressMode(String compressMode) {
		this.compressMode = compressMode;
	}

	public String getMountNodeName() {
		return mountNodeName;
	}

	public void setMountNodeName(String mountNodeName) {
		this.mountNodeName = mountNodeName;
	}

	public boolean isPack() {
		return pack;
	}
	

	public boolean isPieceFlag() {
		return pieceFlag;
	}

	public void setPieceFlag(boolean pieceFlag) {
		this.pieceFlag = pieceFlag;
	}

	public FtpGetReport getReport() {
		return report;
	}

	public void setReport(FtpGetReport report) {
		this.report = report;
	}
    
	
	private Exception ex;
}
