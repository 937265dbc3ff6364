/*
 * Uploads one local file to a transfer server, either over a raw TCP socket (doPutFile) or as a
 * series of HTTP/HTTPS POSTs (doPostFileByHttp). Both paths follow the same order. check opens the
 * local file, initAuth builds the auth request, auth sends it and takes the piece size, sleep time
 * and resume offset from the reply, and putFile then loops: read a piece from that offset,
 * optionally gzip and encrypt it, send it, and advance position until the server or end of file
 * ends the loop. Instance fields such as seq, nano, position, desKey, the socket streams and the
 * request and response DTOs carry values from one step to the next, so the steps cannot be
 * reordered. Progress is saved through the FtsFile's properties so a later run can resume, and
 * close() runs in a finally block on both paths.
 */
package com.velrator.file.upload;

import com.velrator.file.BaseFtp;
import com.velrator.file.FtpClientConfig;
import com.velrator.file.common.chunk.ChunkConfig;
import com.velrator.file.common.cons.Constants;
import com.velrator.file.common.dto.FileUploadAuthReqDto;
import com.velrator.file.common.dto.FileUploadAuthRspDto;
import com.velrator.file.common.dto.FileUploadDataReqDto;
import com.velrator.file.common.dto.FileUploadDataRspDto;
import com.velrator.file.common.dto.InitDto;
import com.velrator.file.common.error.FtpException;
import com.velrator.file.common.file.FtsFile;
import com.velrator.file.common.helper.DtoStreamChunkHelper;
import com.velrator.file.common.helper.PasswordHelper;
import com.velrator.file.common.scrt.Des;
import com.velrator.file.common.utils.MD5Util;
import com.velrator.file.helper.DesKeyHelper;
import com.velrator.file.helper.NetworkSpeedCtrlHelper;
import com.velrator.file.report.FtpPutReport;
import com.velrator.file.utils.HttpClientUtil;
import com.velrator.file.utils.NetUtil;
import com.velrator.file.utils.ThreadSleepUtil;
import com.velrator.sdk.aes.param.Version;
import com.velrator.sdk.gm.gmnew.SM4Utils;

import static com.velrator.system.logging.LoggerManager.nbsdkLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.security.SecureRandom;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Each instance describes one upload and keeps all of its session state in fields, so one instance
 * should drive one upload at a time.
 */
public class FtpPut extends BaseFtp {
	/**
	 * Static and shared by every instance; when true, putFile pauses sleepSeconds seconds before
	 * each piece.
	 */
	public static boolean forTest = false;

	/**
	 * Length in seconds of the pause that forTest turns on, also shared across instances.
	 */
	public static int sleepSeconds = 5;

    /** 要求传行应用系统名 */
    private String sysname;

    /** 要求传行交易码 */
    private String tranCode;

    /** 要求传行应用系统目标文件名 */
    private String remoteFileName;

    /** 本地文件名 */
    private String localFilePath;

    /** 文件改名标识 */
    private boolean fileRename;

    /** 目标行应用系统名 */
    private String targetSysname;

    /** 目标行文件名 */
    private String targetFileName;

    /** 交易虚拟系统 */
    private String vsysmap;

    /** 是否同步传行 */
    private boolean sync;

    /** 加密标志 */
    private boolean scrtFlag;

    /** 分片标志 */
    private boolean pieceFlag;

    /** 压缩模式 */
    private String compressMode;

    /** 文件打包标识 */
    private boolean pack;

    /** 禁止路由标识 */
    private boolean dontRoute;

    /** 上一个文件名 */
    private String lastRemoteFileName;

    /** 文件大小 */
    private long fileSize;

    /** 位置 */
    private long position;

    /** MD5 */
    private String md5;

    /** 文件操作对象 */
    private FtsFile escFile;

    /** 属性集合 */
    private Properties prop;

    /** 报告对象 */
    private FtpPutReport report;

    /** 远程临时文件md5 */
    private String remoteTmpFileMd5;

    /** 标识是否续传 */
    private boolean resumeFlag;

    /** 通讯套接字 */
    private Socket socket;

    /** 输入流 */
    private InputStream in;

    /** 输出流 */
    private OutputStream out;

    /** 初始化响应 */
    private InitDto initDto;

    /** 鉴权请求 */
    private FileUploadAuthReqDto authReqDto;

    /** 鉴权响应 */
    private FileUploadAuthRspDto authRspDto;

    /** 上传数据请求 */
    private FileUploadDataReqDto dataReqDto;

    /** 上传数据响应 */
    private FileUploadDataRspDto dataRspDto;

    /** 密码串揉密的混沌码 */
    private String seq;

    /** 休眠时间 */
    private int sleepTime;

    /** 下一次分片数 */
    private int nextPieceNum = 512 * 1024;

    /** 返回文件路径 */
    private String returnFilePath;

    /** 加密密钥 */
    private byte[] desKey;

    /** 读取缓冲区长度 */
    private final int bufLen = 1024 * 1024;

    /** 超时间隔 */
    private int timeOutInterval = 20000;

    /** 超时重试次数 */
    private int timeOutRetryCount = 1;

    /** 当前超时时间 */
    private int currTimeOut;

    /** 开始时间 */
    private long startTime = 0;

    /** 执行上传时的唯一请求的标识 */
    private long nano;

	/**
	 * Delegates with a null target system and a null target file name, so the auth request carries
	 * neither.
	 */
	private FtpPut(String localFile, String remoteFile, boolean scrtFlag, FtpClientConfig config, HashMap<String, String> customHeaders) throws FtpException, IOException {
		this(localFile, remoteFile, scrtFlag, null, null, config, customHeaders);
	}

	/**
	 * Reuses the remote file name as the target file name when only the target system is given.
	 */
	private FtpPut(String localFile, String remoteFile, boolean scrtFlag, String targetSystem, FtpClientConfig config, HashMap<String, String> customHeaders) throws FtpException, IOException {
		this(localFile, remoteFile, scrtFlag, targetSystem, remoteFile, config, customHeaders);
	}

	/**
	 * Sets only the listed fields. tranCode, compressMode and pieceFlag keep their defaults (null,
	 * null, false).
	 */
	private FtpPut(String localFile, String remoteFile, boolean scrtFlag, String targetSystem, String targetFileName, FtpClientConfig config, HashMap<String, String> customHeaders) throws FtpException, IOException {
		super();
		this.config = config;
		this.localFilePath = localFile;
		this.remoteFileName = remoteFile;
		this.scrtFlag = scrtFlag;
		this.targetSysname = targetSystem;
		this.targetFileName = targetFileName;
		this.customHeaders = customHeaders;
	}

	/**
	 * A true compressFlag selects "gzip" as the compress mode, and false leaves it null, which
	 * turns compression off in putFile. This constructor does not turn piece mode on.
	 */
	public FtpPut(String localFileName, String remoteFileName, String tranCode, boolean scrtFlag,
	              boolean compressFlag, FtpClientConfig config, HashMap<String, String> customHeaders) {
		super();
		this.tranCode = tranCode;
		localFilePath = localFileName;
		this.remoteFileName = remoteFileName;
		this.scrtFlag = scrtFlag;
		if (compressFlag) this.compressMode = "gzip";
		this.pieceFlag = this.pieceFlag;
		this.config = config;
		this.customHeaders = customHeaders;
	}

    /**
     * Same as the constructor above, but takes pieceFlag as a parameter. With pieceFlag true,
     * putFile ignores the server's per-piece size and sleep hints and stops at the first short
     * read.
     */
    public FtpPut(String localFileName, String remoteFileName, String tranCode, boolean scrtFlag,
                  boolean compressFlag, boolean pieceFlag, FtpClientConfig config, HashMap<String, String> customHeaders) {
        super();
        this.tranCode = tranCode;
        localFilePath = localFileName;
        this.remoteFileName = remoteFileName;
        this.scrtFlag = scrtFlag;
        if (compressFlag) this.compressMode = "gzip";
        this.pieceFlag = pieceFlag;
        this.config = config;
        this.customHeaders = customHeaders;
    }

    /**
     * Plain upload with encryption, compression and piece mode all off.
     */
    public FtpPut(String localFileName, String remoteFileName, String tranCode, FtpClientConfig config, HashMap<String, String> customHeaders) {
        this(localFileName, remoteFileName, tranCode, false, false, config, customHeaders);
    }

    /**
     * Reads mode as three bits: 1 turns on encryption, 2 compression and 4 piece mode. For
     * example, mode 5 (1 + 4) gives encryption plus pieces, and mode 6 (2 + 4) gives compression
     * plus pieces. Any value outside 0 to 7 matches no branch and leaves all three off.
     */
    public FtpPut(String localFileName, String remoteFileName, String tranCode, int mode, FtpClientConfig config, HashMap<String, String> customHeaders) {
        boolean scrtFlag = false;
        boolean compressFlag = false;
        boolean pieceFlag = false;
        if (mode == 0) {
            // default
        } else if (mode == 1) {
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
        this.tranCode = tranCode;
        localFilePath = localFileName;
        this.remoteFileName = remoteFileName;
        this.scrtFlag = scrtFlag;
        if (compressFlag) this.compressMode = "gzip";
        this.pieceFlag = pieceFlag;
        this.config = config;
        this.customHeaders = customHeaders;
    }

    public String doPostFileByHttp(long nano) throws Exception {
        // Plain HTTP variant. It passes the HTTP protocol key to the general method.
        return doPostFileByHttp(nano, Constants.Protocol.HTTP.getKey());
    }

    public String doPostFileByHttps(long nano) throws Exception {
        // HTTPS variant, which passes the HTTPS key.
        return doPostFileByHttp(nano, Constants.Protocol.HTTPS.getKey());
    }

    /**
     * HTTP upload path. The caller supplies nano, which becomes the request id sent in every
     * header. One HttpClient is used for the auth call and every data POST, and it is closed in
     * the finally block. The method returns the server file path only when the last data response
     * is flagged lastChunk; otherwise it returns null.
     */
    public String doPostFileByHttp(long nano, String protocol) throws Exception {
        this.nano = nano;
        nbsdkLogger.debug("upload file by filePath. nano:{}", nano);
        startTime = System.currentTimeMillis();
        report = new FtpPutReport();
        CloseableHttpClient http = HttpClientUtil.getHttpClinet();

        try {
            // 校验
            check();

            // 连接
            nbsdkLogger.debug("start put ...");
            // Unlike the socket path, where seq comes from the server's init message, this path
            // makes seq from a random long. It must be set before initAuth, which mixes it into
            // the password and later into the encryption key.
            this.seq = String.valueOf((new SecureRandom()).nextLong());
            // Dropping a leading minus leaves only digits; for example a random -4711 becomes
            // "4711".
            if (this.seq.startsWith("-")) {
                this.seq = this.seq.substring(1);
            }
            nbsdkLogger.debug("nano : {}, seq : {}", nano, seq);
            // escFile exists only after check(), which is why check must run before this line.
            escFile.setNano(nano);
            report.setNano(nano);
            // There is no separate connect step over HTTP, so the connection is marked successful
            // before any request is sent.
            report.setSussConnect(true);

            // 授权
            nbsdkLogger.debug("authinfo prepare...");
            initAuth();


            nbsdkLogger.debug("auth------start");
            auth(http, protocol);
            nbsdkLogger.debug("auth------end");
            report.setAuth(true);

            // 传输文件
            nbsdkLogger.debug("put------start");
            // A timeout of 0 turns off the elapsed-time limit inside putFile. The trailing
            // arguments tell putFile to send over HTTP instead of the socket.
            putFile(0, http, protocol);
            nbsdkLogger.debug("put------end");
            report.setSussPutFile(true);

            // 删除文件表中记录
            escFile.clean();
        } catch (IOException e) {
            // Report fields are updated for IOException and FtpException only. Other exceptions,
            // such as a RuntimeException from SM4 encryption, are logged and rethrown without
            // changing the report.
            nbsdkLogger.error("IOException:", e);
            report.setSussPutFile(false);
            throw e;
        } catch (FtpException e) {
            report.setSussPutFile(false);
            report.setErrCode(e.getCode());
            report.setErrMsg(e.getMessage());
            nbsdkLogger.error("nano:{}#上传失败#errCode:{},errMsg:{}",
                    e.getNano(), e.getCode(), e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            nbsdkLogger.error("Exception:", e);
            throw e;
        } finally {
            // 关闭
            if (http != null) {
                // The HTTP client is closed before close(), which releases the socket (unused
                // here) and the local file.
                http.close();
            }
            close();
        }

        return returnFilePath;
    }

    /**
     * Works out the upload endpoint for the HTTP path; both auth and putFile call it on every
     * request.
     */
    private String initializationUrl(String protocol) throws FtpException {
        // A blank or unrecognised protocol falls back to the plain HTTP key; a recognised one is
        // lower-cased.
        if (!StringUtils.isBlank(protocol) && Constants.Protocol.isInclude(protocol)) {
            protocol = protocol.toLowerCase();
        } else {
            protocol = Constants.Protocol.HTTP.getKey();
        }
        StringBuilder urlStringBuilder = new StringBuilder();
        urlStringBuilder.append(protocol)
                .append("://")
                .append(config.getServerIp())
                .append(":")
                .append(config.getPort())
                .append("/upload");

        // The URL returned is the configured base URL with "/upload" appended.
        return config.getBaseUrl() + "/upload";
    }

    /**
     * 校验
     *
     * @throws IOException  IOException
     * @throws FtpException FtpException
     */
    private void check() throws IOException, FtpException {
        // Opens the local file at offset 0. A missing or unreadable file fails here, before any
        // network traffic.
        escFile = new FtsFile(localFilePath);
        escFile.openForRead(0);
    }

    /**
     * Fills the auth request from fields and config. It must run after seq is known, because the
     * password is mixed with seq, and after check(), because it reads escFile. Setters called
     * after this point do not reach the server until initAuth runs again.
     */
    private void initAuth() throws IOException, FtpException {
        authReqDto = new FileUploadAuthReqDto();
        authReqDto.setApiVersion(config.getApiVersion());
        authReqDto.setUid(config.getUid());
        // Sends the configured password MD5 combined with the current seq instead of the stored
        // value itself, so the value sent changes with each seq.
        authReqDto.setPasswd(PasswordHelper.convert(config.getPasswdMd5(), seq));
        nbsdkLogger.debug("seq:" + seq);
        authReqDto.setSysname(sysname);
        authReqDto.setFileName(remoteFileName);
        authReqDto.setClientFileName(localFilePath);
        authReqDto.setFileRename(fileRename);
        authReqDto.setTranCode(tranCode);
        authReqDto.setClientNodelistVersion(config.getNodelistVersion2());
        // Sends the temp file name that an earlier auth saved into escFile's properties, which
        // lets the server find a partial upload to resume.
        authReqDto.setLastRemoteFileName(escFile.getPropTmpFile());
        authReqDto.setVsysmap(vsysmap);
        authReqDto.setTargetSysname(targetSysname);
        authReqDto.setTargetFileName(targetFileName);
        authReqDto.setScrt(scrtFlag);
        authReqDto.setCompressMode(compressMode);
        authReqDto.setPack(pack);
        // The size comes from the opened file, not from the fileSize field.
        authReqDto.setFileSize(escFile.getFileSize());
        authReqDto.setDontRoute(dontRoute);
        authReqDto.setByClient(byClient);
        authReqDto.setClientIp(config.getClientIp());
    }

    public String doPutFile() throws Exception {
        // Socket upload with no overall time limit (timeout 0).
        return doPutFile(true, new FtpPutReport(), 0);
    }

    public String doPutFile(long timeout) throws Exception {
        // Converts seconds to the milliseconds that putFile checks; for example 30 becomes 30000.
        return doPutFile(true, new FtpPutReport(), timeout * 1000L);
    }

    /**
     * Socket upload path: check, connect, initAuth, auth, an optional switch to another node, then
     * putFile. The caller's report object is filled in as each stage succeeds.
     */
    public String doPutFile(boolean ifUpateNodeList, FtpPutReport report, long timeout) throws Exception {
        startTime = System.currentTimeMillis();
        this.report = report;
        try {
            // 校验
            check();
            nbsdkLogger.info("check------end");

            // 连接
            connect();
            nbsdkLogger.info("connect------end");
            // nano here is the value connect() read from the server's init message.
            report.setNano(nano);
            report.setSussConnect(true);

            // 授权
            initAuth();
            nbsdkLogger.info("initAuth------end");
            auth();
            nbsdkLogger.info("auth------end");


            // change node
            reConnectCheck();

            // Set only after any node switch and re-auth, so a failure there leaves the auth flag
            // unset.
            report.setAuth(true);

            // 传输文件
            putFile(timeout);
            nbsdkLogger.info("putFile------end");
            report.setSussPutFile(true);

            // 删除文件表中记录
            escFile.clean();
        } catch (IOException e) {
            report.setSussPutFile(false);
            throw e;
        } catch (FtpException e) {
            report.setSussPutFile(false);
            report.setErrCode(e.getCode());
            report.setErrMsg(e.getMessage());
            throw e;
        } finally {
            // 关闭
            close();
        }

        return returnFilePath;
    }

    /**
     * 链接检查
     */
    private void reConnectCheck() throws Exception {
        // Switches to the node named in the auth reply. A null address or the value "1" means stay
        // on the current connection.
        String targetAddr = authRspDto.getTargetNodeAddr();
        if (null == targetAddr || "1".equals(targetAddr)) return;

        try {
            // Any error while closing the old socket is ignored so that the switch can continue.
            socket.close();
        } catch (Exception e) {
        }

        // Expects "host:port"; for example "host:9000" gives host "host" and port 9000, with
        // spaces around the host trimmed.
        String[] ippt = targetAddr.split(":");
        String ip = ippt[0].trim();
        int port = Integer.parseInt(ippt[1]);

        // connect2 replaces the socket, streams, nano and seq. initAuth then has to rebuild the
        // request so the password uses the new seq.
        connect2(ip, port);
        report.setNano(nano);
        report.setSussConnect(true);

        // 授权
        initAuth();
        // The second auth reply is not checked for another node, so at most one switch happens.
        auth();
    }

    /**
     * Same retry scheme as connect(), but aimed at the given host and port. Each attempt's timeout
     * grows linearly; with an interval of 20000 and three attempts, the timeouts are 20000, 40000
     * and 60000 ms. Only IOException is retried, and the last one is rethrown.
     */
    private void connect2(String ip, int port) throws Exception {
        nbsdkLogger.info("开始重新建立传输连接{}:{}", ip, port);

        for (int i = 1; i <= timeOutRetryCount; i++) {
            try {
                currTimeOut = i * timeOutInterval;
                connect2(currTimeOut, ip, port);
                break;
            } catch (IOException e) {
                nbsdkLogger.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", nano, ip, port, i, currTimeOut, e);
                if (i == timeOutRetryCount) {
                    throw e;
                }
            }
        }

        in = socket.getInputStream();
        out = socket.getOutputStream();

        // 1.init
        initDto = readDtoAndCheck(socket, in, InitDto.class);
        nano = initDto.getNano();
        seq = initDto.getSeq();
        escFile.setNano(nano);
        // Saves the address in escFile's properties alongside the upload's other saved state.
        escFile.setPropAddr(ip + ":" + port);
    }

    /**
     * Makes a fresh Socket on every attempt, because a socket whose connect failed cannot be
     * reused.
     */
    private void connect2(int timeout, String ip, int port) throws IOException, FtpException {
        socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(ip, port);
        socket.connect(socketAddress, timeout);
    }

    /**
     * Throws FTSE2515 when the configured client IP is empty or NetUtil.checkLocalIp rejects it,
     * and only logs when the check passes.
     */
    private void ipCheck() throws FtpException {
        // ip check
        String clientIp = config.getClientIp();
        if (StringUtils.isNotEmpty(clientIp)) {
            if (!NetUtil.checkLocalIp(clientIp)) {
                nbsdkLogger.debug("客户端IP地址校验失败，IP：{}", clientIp);
                throw new FtpException("FTSE2515",
                        "客户端IP地址校验失败，IP：" + clientIp);
            } else {
                nbsdkLogger.debug("客户端IP地址校验成功，IP：{}", clientIp);
            }
        } else {
            nbsdkLogger.debug("客户端IP地址校验失败，IP：{}", clientIp);
            throw new FtpException("FTSE2515",
                    "客户端IP地址校验失败，IP：" + clientIp);
        }
    }

    private void connect() throws Exception {
        nbsdkLogger.debug("connect------");
        nbsdkLogger.info("config ======= " + config);
        nbsdkLogger.info("开始建立传输连接{}:{}", config.getServerIp(), config.getPort());
        // Reloads the interval from config on every call. The later reconnect in connect2 uses
        // this same value.
        timeOutInterval = config.getConnectTimeout();
        for (int i = 1; i <= timeOutRetryCount; i++) {
            try {
                // With the default of one attempt, the single timeout equals the configured
                // connect timeout.
                currTimeOut = i * timeOutInterval;
                connect(currTimeOut);
                break;
            } catch (IOException e) {
                nbsdkLogger.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", nano, config.getServerIp(), config.getPort(), i, currTimeOut, e);
                if (i == timeOutRetryCount) {
                    throw e;
                }
            }
        }

        in = socket.getInputStream();
        out = socket.getOutputStream();

        // 1.init
        initDto = readDtoAndCheck(socket, in, InitDto.class);
        nano = initDto.getNano();
        seq = initDto.getSeq();
        escFile.setNano(nano);
        // Saves the server address in escFile's properties, in the same way as connect2.
        escFile.setPropAddr(config.getServerIp() + ":" + config.getPort());
    }

    /**
     * One connect attempt to the configured server, limited to timeout milliseconds.
     */
    private void connect(int timeout) throws IOException, FtpException {
        socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(config.getServerIp(), config.getPort());
        socket.connect(socketAddress, timeout);
    }

    /**
     * 授权
     */
    private void auth(Object... clients) throws Exception {
        if(clients != null && clients.length > 0) {
            CloseableHttpClient http = (CloseableHttpClient)clients[0];
            String url = initializationUrl(ObjectUtils.toString(clients[1]));
            nbsdkLogger.debug("url : {}", url);

            byte[] bytes = DtoStreamChunkHelper.toChunkBytesByHttp(authReqDto, new ChunkConfig());
            // The headers carry the request id, the seq and the SDK version, in the same set that
            // putFile sends with each piece.
            Map<String, Object> headers = new HashMap<>(2);
            headers.put("nano", nano);
            headers.put("seq", seq);
            headers.put("sdkVersion", Version.VERSION);

            if (customHeaders != null && customHeaders.size() > 0) {
                // Custom headers are merged last, so a custom key such as "seq" replaces the
                // built-in value.
                customHeaders.forEach((k, v) -> headers.merge(k, v, (v1, v2) -> v2));
            }

            byte[] response = HttpClientUtil.doPost(http, url, headers, bytes,
                    config.isProxy(), config.getProxyIp(), config.getProxyPort(),
                    config.getFileConnectTimeout(), config.getFileReadTimeout());

            // Logs the raw reply decoded with the platform charset.
            nbsdkLogger.debug("auth server response: {}", new String(response));

            // authRsp
            this.authRspDto = readDtoByByte(response, FileUploadAuthRspDto.class);
        } else {
            // 写入数据
            DtoStreamChunkHelper.writeAndFlushDto(out, authReqDto);

            // 接收 auth
            authRspDto = readDtoAndCheck(socket, in, FileUploadAuthRspDto.class);
        }

        if (!authRspDto.isAuth()) {
            // A refused auth becomes an FtpException with the server's error code, nano and
            // message; nothing is uploaded.
            throw new FtpException(authRspDto.getErrCode(), authRspDto.getNano(), authRspDto.getErrMsg());
        }

        // 1.处理分片数
        nextPieceNum = authRspDto.getPieceNum();

        // 2.处理休眠信息
        sleepTime = authRspDto.getSleepTime();

        // 3.处理文件传输位置
        position = authRspDto.getRemoteFileSize();


        // 对已传送文件合法性的判断：临时文件md5检验
        remoteTmpFileMd5 = this.authRspDto.getTmpFileMd5();
        // Hashes the first position bytes of the local file to check that the server's partial
        // copy matches. If the server holds 1048576 bytes and both MD5s agree, the upload resumes
        // at 1048576. If they differ, it restarts at 0 with resumeFlag false.
        String localFileMd5 = MD5Util.md5(new File(localFilePath), position);
        resumeFlag = true;
        // When either MD5 is empty, the server's offset is accepted without checking, and
        // resumeFlag stays true.
        if(!StringUtils.isEmpty(remoteTmpFileMd5) && !StringUtils.isEmpty(localFileMd5)){

            if (!remoteTmpFileMd5.equals(localFileMd5)) {
                // 不相等
                resumeFlag = false;
                position = 0;
                nbsdkLogger.debug("nano:{}#已上传的文件内容Md5校验失败，重新上传。", nano);

            } else {
                resumeFlag = true;
                if (position > 0) {
                    // Called only for a positive offset; a start at 0 needs no repositioning.
                    escFile.reMdD5ForRead(position);
                }
                nbsdkLogger.debug("nano:{}#执行断点续传,断点续传开始位置：{}", nano, position);
            }
        }else{
            resumeFlag = true;
            if (position > 0) {
                escFile.reMdD5ForRead(position);
            }
        }

        // A route seq replaces seq from here on. It therefore appears in later headers and feeds
        // the encryption key that putFile derives when the first encrypted piece is sent.
        if (StringUtils.isNotEmpty(authRspDto.getRouteSeq())) {
            seq = authRspDto.getRouteSeq();
        }

        nbsdkLogger.debug("nano:{}#返回远程文件position:{}", nano, position);
        if (position < 0) {
            // A negative offset from the server is treated as a fresh start at 0.
            position = 0;
        }

        // 持久化临时文件至属文件系统
        escFile.setPropTmpFile(authRspDto.getTmpFileName());
        // Saves progress with finish false, so the temp file name survives a crash and initAuth
        // can send it on the next run.
        escFile.saveFileProperties(false);
    }

    /**
     * 传输数据
     */
    private void putFile(long timeout, Object... clients) throws Exception {
        // One 1 MiB buffer is reused for every read, which also caps the piece size.
        byte[] buf = new byte[bufLen];

        boolean finish = false;
        while (true) {
            // The limit counts from the start of the whole upload, including connect and auth.
            // With a timeout of 30000, a loop entered 31 s after start throws FTSE3014 before the
            // next piece.
            if (timeout > 0 && startTime > 0) {
                if (System.currentTimeMillis() - startTime > timeout) {
                    nbsdkLogger.error("nano:{}#文件传输过程超过设定时间：#timeout:{}", nano, timeout);
                    throw new FtpException("FTSE3014");
                }
            }

            // 测试用休眠
			if (forTest) {
				ThreadSleepUtil.sleepSecondIngoreEx(sleepSeconds);
			}

            // 休眠
            sleepTime = Math.max(sleepTime, NetworkSpeedCtrlHelper.getSleepTime());

            if (sleepTime > 0) {
                ThreadSleepUtil.sleepIngoreEx(sleepTime);
            }

            // 构建数据请求 对象
            dataReqDto = new FileUploadDataReqDto();

            dataReqDto.setByClient(byClient);

            //设置当前任务同步/异步标志
            dataReqDto.setSync(sync);

            dataReqDto.setPosition(position);

            // set for 续传校验
            dataReqDto.setResumeFlag(resumeFlag);
            // 处理分片
            nextPieceNum = Math.min(nextPieceNum, buf.length);
            nextPieceNum = Math.min(nextPieceNum, NetworkSpeedCtrlHelper.getPieceNum());

            // 读取本地文件
            escFile.seekForRead(position);
            int read = escFile.read(buf, nextPieceNum);

            dataReqDto.setReadLen(read);
            dataReqDto.setPiece(pieceFlag);

            byte[] contBytes = null;
            // A read of 0 or -1 sends no content. Compression and encryption are skipped, and the
            // request's scrt flag is not set.
            if (read > 0) {
                contBytes = new byte[read];
                System.arraycopy(buf, 0, contBytes, 0, read);

                // gzip
                if (compressMode != null) {
                    byte[] dest = compress(contBytes, compressMode);
					// Decided per piece: a piece that does not shrink is sent raw with compress
					// mode null, so the server can tell raw pieces from compressed ones.
					if (dest.length < contBytes.length) {
						// 如果压缩后长度小于压缩前，则使用压缩后数据
						contBytes = dest;

						dataReqDto.setCompressMode(compressMode);
						nbsdkLogger.debug("nano:{}#文件流压缩完成，压缩后长度:{}。", nano, dest.length);
					} else {
						dataReqDto.setCompressMode(null);
					}
                }

                // scrt
                if (scrtFlag) {
					// The HTTP path encrypts with SM4 in ECB mode and marks the mode on the
					// request; the socket path uses DES. In both cases the key is derived from the
					// password MD5 and seq on the first encrypted piece and then kept in desKey
					// for the rest of the upload.
					if(clients != null && clients.length > 0) {
						// set encryption mode
						dataReqDto.setEncryptionMode(Constants.EncryptionMode.SM4.getKey());
						desKey = desKey == null ? DesKeyHelper.sm4Key(config.getPasswdMd5(), seq) : desKey;
						// SM4 encrypt begin
						try {
							contBytes = SM4Utils.encryptData_ECB(desKey, contBytes);
						} catch (Exception e) {
							// Wrapped as an unchecked exception, so it skips the FtpException and
							// IOException handlers that update the report.
							throw new RuntimeException("SM4加密错误", e);
						}
					} else {
						desKey = desKey == null ? DesKeyHelper.convert(config.getPasswdMd5(), seq) : desKey;
						// DES encrypt begin
						contBytes = Des.encryptDES(contBytes, desKey);
					}
                    nbsdkLogger.debug("nano:{}#文件流加密完成。", nano);
                }

                // Set only when content was read, which matches the branch that may have encrypted
                // it.
                dataReqDto.setScrt(scrtFlag);
            }

            // Content is null when nothing was read, as at end of file.
            dataReqDto.fileCont(contBytes);

            // 看是否结束（读到文件末尾标识结束）
			boolean lastChunk = (read == -1 || read < nextPieceNum);
			String fileMd5 = null;
			if (lastChunk) {
				// The whole-file MD5 is sent only with the last chunk; earlier chunks carry null.
				fileMd5 = escFile.getFileMd5();
			}
			dataReqDto.setMd5(fileMd5);
			ChunkConfig chunkConfig = new ChunkConfig(lastChunk, lastChunk);

			if(clients != null && clients.length > 0) {
				CloseableHttpClient http = (CloseableHttpClient)clients[0];
				byte[] bytes = DtoStreamChunkHelper.toChunkBytesByHttp(dataReqDto, chunkConfig);
				String url = initializationUrl(ObjectUtils.toString(clients[1]));

				// The same header set as the auth call, rebuilt for each piece so any change to
				// seq is picked up.
				Map<String, Object> headers = new HashMap<>();
				headers.put("nano", nano);
				headers.put("seq", seq);
				headers.put("sdkVersion", Version.VERSION);

				if (customHeaders != null && customHeaders.size() > 0) {
					customHeaders.forEach((k, v) -> headers.merge(k, v, (v1, v2) -> v2));
				}

				byte[] response = HttpClientUtil.doPost(http, url, headers, bytes,
						config.isProxy(), config.getProxyIp(), config.getProxyPort(),
						config.getFileConnectTimeout(), config.getFileReadTimeout());

				nbsdkLogger.debug("putfile server response: {}", new String(response));

				// dataRsp
				this.dataRspDto = readDtoByByte(response, FileUploadDataRspDto.class);

			} else {
				// 写入数据
				DtoStreamChunkHelper.writeAndFlushDto(out, dataReqDto, chunkConfig);

				// 接收 data
				dataRspDto = readDtoAndCheck(socket, in, FileUploadDataRspDto.class);
			}

            // Advances by the raw bytes read, not by the compressed or encrypted length, so
            // position stays an offset into the local file.
            if(read>0) {
                position += read;
            }

            // 分片传输
            if (pieceFlag) {
				// In piece mode the server's hints are ignored. Because lastChunk alone makes
				// finish true, the loop ends after the first last chunk whatever the reply says.
				// Progress is saved only at that point, not after each earlier piece.
				if (lastChunk) {
					// 如果读取完毕，设置位置完成
					finish = dataRspDto.isEnd() || dataRspDto.isLastChunk() || lastChunk;
					// 持久化当前文件传输进度至属文件系统
					escFile.saveFileProperties(finish);
					nbsdkLogger.debug("nano:{}#完成分片上传#position:{},length:{}", nano, position, read);
					if (finish) break;
				} else {
					nbsdkLogger.debug("nano:{}#完成分片传输#position:{},length:{}", nano, position, read);
				}
            } else {
                // 1.处理分片数
                nextPieceNum = dataRspDto.getPieceNum();

                // 2.休眠时间
                sleepTime = dataRspDto.getSleepTime();

                // 3.判断是否传输完成
                finish = dataRspDto.isEnd() || dataRspDto.isLastChunk();

                // 持久化当前文件传输进度至属文件系统
                escFile.saveFileProperties(finish);
                nbsdkLogger.debug("nano:{}#完成分片上传#position:{},length:{}", nano, position, read);
                if (finish) break;
            }

        }
        // When the loop ended on isEnd without lastChunk, returnFilePath keeps its earlier value,
        // which is null for a new instance.
        if (dataRspDto.isLastChunk()) {
            returnFilePath = dataRspDto.getFilePath();
        }
    }

    /**
     * 关闭
     */
    public void close() {
        // close socket
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (Exception e) {
                nbsdkLogger.info("nano:{}#连接关闭异常", nano, e);
            }
        }

        if (escFile != null) {
            try {
                escFile.close();
                escFile = null;
            } catch (FtpException e) {
                nbsdkLogger.info("nano:{}#文件关闭异常", nano, e);
            }
        }
    }








    /**
     * Plain accessors follow. Their values reflect the most recent upload step, since the upload
     * methods overwrite most of these fields.
     */
    public String getSysname() {
        return this.sysname;
    }

    public String getTranCode() {
        return this.tranCode;
    }

    public String getRemoteFileName() {
        return this.remoteFileName;
    }

    public String getLocalFilePath() {
        return this.localFilePath;
    }

    public boolean isFileRename() {
        return this.fileRename;
    }

    public String getTargetSysname() {
        return this.targetSysname;
    }

    public String getTargetFileName() {
        return this.targetFileName;
    }

    public String getVsysmap() {
        return this.vsysmap;
    }

    public boolean isSync() {
        return this.sync;
    }

    public boolean isScrtFlag() {
        return this.scrtFlag;
    }

    public boolean isPieceFlag() {
        return this.pieceFlag;
    }

    public String getCompressMode() {
        return this.compressMode;
    }

    public boolean isPack() {
        return this.pack;
    }

    public boolean isDontRoute() {
        return this.dontRoute;
    }

    public String getLastRemoteFileName() {
        return this.lastRemoteFileName;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public long getPosition() {
        return this.position;
    }

    public String getMd5() {
        return this.md5;
    }

    public FtsFile getEscFile() {
        return this.escFile;
    }

    public Properties getProp() {
        return this.prop;
    }

    public FtpPutReport getReport() {
        return this.report;
    }

    public String getRemoteTmpFileMd5() {
        return this.remoteTmpFileMd5;
    }

    public boolean isResumeFlag() {
        return this.resumeFlag;
    }

    public Socket getSocket() {
        return this.socket;
    }

    public InputStream getIn() {
        return this.in;
    }

    public OutputStream getOut() {
        return this.out;
    }

    public InitDto getInitDto() {
        return this.initDto;
    }

    public FileUploadAuthReqDto getAuthReqDto() {
        return this.authReqDto;
    }

    public FileUploadAuthRspDto getAuthRspDto() {
        return this.authRspDto;
    }

    public FileUploadDataReqDto getDataReqDto() {
        return this.dataReqDto;
    }

    public FileUploadDataRspDto getDataRspDto() {
        return this.dataRspDto;
    }

    public String getSeq() {
        return this.seq;
    }

    public int getSleepTime() {
        return this.sleepTime;
    }

    public int getNextPieceNum() {
        return this.nextPieceNum;
    }

    public String getReturnFilePath() {
        return this.returnFilePath;
    }

    public byte[] getDesKey() {
        return this.desKey;
    }

    public int getBufLen() {
        return this.bufLen;
    }

    public int getTimeOutInterval() {
        return this.timeOutInterval;
    }

    public int getTimeOutRetryCount() {
        return this.timeOutRetryCount;
    }

    public int getCurrTimeOut() {
        return this.currTimeOut;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getNano() {
        return this.nano;
    }

    /**
     * Setters for request fields such as sysname must be called before an upload starts, because
     * initAuth copies them into the auth request.
     */
    public void setSysname(String sysname) {
        this.sysname = sysname;
    }

    public void setTranCode(String tranCode) {
        this.tranCode = tranCode;
    }

    public void setRemoteFileName(String remoteFileName) {
        this.remoteFileName = remoteFileName;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public void setFileRename(boolean fileRename) {
        this.fileRename = fileRename;
    }

    public void setTargetSysname(String targetSysname) {
        this.targetSysname = targetSysname;
    }

    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
    }

    public void setVsysmap(String vsysmap) {
        this.vsysmap = vsysmap;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public void setScrtFlag(boolean scrtFlag) {
        this.scrtFlag = scrtFlag;
    }

    public void setPieceFlag(boolean pieceFlag) {
        this.pieceFlag = pieceFlag;
    }

    public void setCompressMode(String compressMode) {
        this.compressMode = compressMode;
    }

    public void setPack(boolean pack) {
        this.pack = pack;
    }

    public void setDontRoute(boolean dontRoute) {
        this.dontRoute = dontRoute;
    }

    public void setLastRemoteFileName(String lastRemoteFileName) {
        this.lastRemoteFileName = lastRemoteFileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * An upload overwrites this value from the auth reply, so setting it does not choose where a
     * transfer starts.
     */
    public void setPosition(long position) {
        this.position = position;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setEscFile(FtsFile escFile) {
        this.escFile = escFile;
    }

    public void setProp(Properties prop) {
        this.prop = prop;
    }

    public void setReport(FtpPutReport report) {
        this.report = report;
    }

    public void setRemoteTmpFileMd5(String remoteTmpFileMd5) {
        this.remoteTmpFileMd5 = remoteTmpFileMd5;
    }

    public void setResumeFlag(boolean resumeFlag) {
        this.resumeFlag = resumeFlag;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public void setIn(InputStream in) {
        this.in = in;
    }

    public void setOut(OutputStream out) {
        this.out = out;
    }

    public void setInitDto(InitDto initDto) {
        this.initDto = initDto;
    }

    public void setAuthReqDto(FileUploadAuthReqDto authReqDto) {
        this.authReqDto = authReqDto;
    }

    public void setAuthRspDto(FileUploadAuthRspDto authRspDto) {
        this.authRspDto = authRspDto;
    }

    public void setDataReqDto(FileUploadDataReqDto dataReqDto) {
        this.dataReqDto = dataReqDto;
    }

    public void setDataRspDto(FileUploadDataRspDto dataRspDto) {
        this.dataRspDto = dataRspDto;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    public void setNextPieceNum(int nextPieceNum) {
        this.nextPieceNum = nextPieceNum;
    }

    public void setReturnFilePath(String returnFilePath) {
        this.returnFilePath = returnFilePath;
    }

    /**
     * A key set here is used instead of deriving one, because putFile derives a key only while
     * desKey is null.
     */
    public void setDesKey(byte[] desKey) {
        this.desKey = desKey;
    }

    /**
     * connect() reloads this from config before connecting, so the value set here does not last
     * into a socket upload.
     */
    public void setTimeOutInterval(int timeOutInterval) {
        this.timeOutInterval = timeOutInterval;
    }

    /**
     * Number of connection attempts; attempt i waits up to i times the interval.
     */
    public void setTimeOutRetryCount(int timeOutRetryCount) {
        this.timeOutRetryCount = timeOutRetryCount;
    }

    public void setCurrTimeOut(int currTimeOut) {
        this.currTimeOut = currTimeOut;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * On the socket path the server's init message replaces this, and on the HTTP path the
     * method's argument does.
     */
    public void setNano(long nano) {
        this.nano = nano;
    }






    /**
     * Compares every field declared in this class, including live sockets, streams and DTOs. Two
     * instances are equal only when their whole session state matches. Fields not declared here,
     * such as config and customHeaders, are not compared.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof FtpPut)) return false;
        final FtpPut other = (FtpPut) o;
        // Calling canEqual on the other object keeps equality symmetric when a subclass narrows
        // canEqual.
        if (!other.canEqual(this)) return false;
        final Object this$sysname = this.getSysname();
        final Object other$sysname = other.getSysname();
        if (this$sysname == null ? other$sysname != null : !this$sysname.equals(other$sysname)) return false;
        final Object this$tranCode = this.getTranCode();
        final Object other$tranCode = other.getTranCode();
        if (this$tranCode == null ? other$tranCode != null : !this$tranCode.equals(other$tranCode)) return false;
        final Object this$remoteFileName = this.getRemoteFileName();
        final Object other$remoteFileName = other.getRemoteFileName();
        if (this$remoteFileName == null ? other$remoteFileName != null : !this$remoteFileName.equals(other$remoteFileName))
            return false;
        final Object this$localFilePath = this.getLocalFilePath();
        final Object other$localFilePath = other.getLocalFilePath();
        if (this$localFilePath == null ? other$localFilePath != null : !this$localFilePath.equals(other$localFilePath))
            return false;
        if (this.isFileRename() != other.isFileRename()) return false;
        final Object this$targetSysname = this.getTargetSysname();
        final Object other$targetSysname = other.getTargetSysname();
        if (this$targetSysname == null ? other$targetSysname != null : !this$targetSysname.equals(other$targetSysname))
            return false;
        final Object this$targetFileName = this.getTargetFileName();
        final Object other$targetFileName = other.getTargetFileName();
        if (this$targetFileName == null ? other$targetFileName != null : !this$targetFileName.equals(other$targetFileName))
            return false;
        final Object this$vsysmap = this.getVsysmap();
        final Object other$vsysmap = other.getVsysmap();
        if (this$vsysmap == null ? other$vsysmap != null : !this$vsysmap.equals(other$vsysmap)) return false;
        if (this.isSync() != other.isSync()) return false;
        if (this.isScrtFlag() != other.isScrtFlag()) return false;
        if (this.isPieceFlag() != other.isPieceFlag()) return false;
        final Object this$compressMode = this.getCompressMode();
        final Object other$compressMode = other.getCompressMode();
        if (this$compressMode == null ? other$compressMode != null : !this$compressMode.equals(other$compressMode))
            return false;
        if (this.isPack() != other.isPack()) return false;
        if (this.isDontRoute() != other.isDontRoute()) return false;
        final Object this$lastRemoteFileName = this.getLastRemoteFileName();
        final Object other$lastRemoteFileName = other.getLastRemoteFileName();
        if (this$lastRemoteFileName == null ? other$lastRemoteFileName != null : !this$lastRemoteFileName.equals(other$lastRemoteFileName))
            return false;
        if (this.getFileSize() != other.getFileSize()) return false;
        if (this.getPosition() != other.getPosition()) return false;
        final Object this$md5 = this.getMd5();
        final Object other$md5 = other.getMd5();
        if (this$md5 == null ? other$md5 != null : !this$md5.equals(other$md5)) return false;
        final Object this$escFile = this.getEscFile();
        final Object other$escFile = other.getEscFile();
        if (this$escFile == null ? other$escFile != null : !this$escFile.equals(other$escFile)) return false;
        final Object this$prop = this.getProp();
        final Object other$prop = other.getProp();
        if (this$prop == null ? other$prop != null : !this$prop.equals(other$prop)) return false;
        final Object this$report = this.getReport();
        final Object other$report = other.getReport();
        if (this$report == null ? other$report != null : !this$report.equals(other$report)) return false;
        final Object this$remoteTmpFileMd5 = this.getRemoteTmpFileMd5();
        final Object other$remoteTmpFileMd5 = other.getRemoteTmpFileMd5();
        if (this$remoteTmpFileMd5 == null ? other$remoteTmpFileMd5 != null : !this$remoteTmpFileMd5.equals(other$remoteTmpFileMd5))
            return false;
        if (this.isResumeFlag() != other.isResumeFlag()) return false;
        final Object this$socket = this.getSocket();
        final Object other$socket = other.getSocket();
        if (this$socket == null ? other$socket != null : !this$socket.equals(other$socket)) return false;
        final Object this$in = this.getIn();
        final Object other$in = other.getIn();
        if (this$in == null ? other$in != null : !this$in.equals(other$in)) return false;
        final Object this$out = this.getOut();
        final Object other$out = other.getOut();
        if (this$out == null ? other$out != null : !this$out.equals(other$out)) return false;
        final Object this$initDto = this.getInitDto();
        final Object other$initDto = other.getInitDto();
        if (this$initDto == null ? other$initDto != null : !this$initDto.equals(other$initDto)) return false;
        final Object this$authReqDto = this.getAuthReqDto();
        final Object other$authReqDto = other.getAuthReqDto();
        if (this$authReqDto == null ? other$authReqDto != null : !this$authReqDto.equals(other$authReqDto))
            return false;
        final Object this$authRspDto = this.getAuthRspDto();
        final Object other$authRspDto = other.getAuthRspDto();
        if (this$authRspDto == null ? other$authRspDto != null : !this$authRspDto.equals(other$authRspDto))
            return false;
        final Object this$dataReqDto = this.getDataReqDto();
        final Object other$dataReqDto = other.getDataReqDto();
        if (this$dataReqDto == null ? other$dataReqDto != null : !this$dataReqDto.equals(other$dataReqDto))
            return false;
        final Object this$dataRspDto = this.getDataRspDto();
        final Object other$dataRspDto = other.getDataRspDto();
        if (this$dataRspDto == null ? other$dataRspDto != null : !this$dataRspDto.equals(other$dataRspDto))
            return false;
        final Object this$seq = this.getSeq();
        final Object other$seq = other.getSeq();
        if (this$seq == null ? other$seq != null : !this$seq.equals(other$seq)) return false;
        if (this.getSleepTime() != other.getSleepTime()) return false;
        if (this.getNextPieceNum() != other.getNextPieceNum()) return false;
        final Object this$returnFilePath = this.getReturnFilePath();
        final Object other$returnFilePath = other.getReturnFilePath();
        if (this$returnFilePath == null ? other$returnFilePath != null : !this$returnFilePath.equals(other$returnFilePath))
            return false;
        // Compares key contents byte by byte rather than by array identity.
        if (!Arrays.equals(this.getDesKey(), other.getDesKey())) return false;
        if (this.getBufLen() != other.getBufLen()) return false;
        if (this.getTimeOutInterval() != other.getTimeOutInterval()) return false;
        if (this.getTimeOutRetryCount() != other.getTimeOutRetryCount()) return false;
        if (this.getCurrTimeOut() != other.getCurrTimeOut()) return false;
        if (this.getStartTime() != other.getStartTime()) return false;
        if (this.getNano() != other.getNano()) return false;
        return true;
    }

    /**
     * Subclasses can override this to refuse equality with a plain FtpPut.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof FtpPut;
    }

    /**
     * Combines the same fields as equals, using 59 as the multiplier, 43 for null and 79 or 97 for
     * booleans. The hash changes as position, seq and the DTOs move during an upload.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $sysname = this.getSysname();
        result = result * PRIME + ($sysname == null ? 43 : $sysname.hashCode());
        final Object $tranCode = this.getTranCode();
        result = result * PRIME + ($tranCode == null ? 43 : $tranCode.hashCode());
        final Object $remoteFileName = this.getRemoteFileName();
        result = result * PRIME + ($remoteFileName == null ? 43 : $remoteFileName.hashCode());
        final Object $localFilePath = this.getLocalFilePath();
        result = result * PRIME + ($localFilePath == null ? 43 : $localFilePath.hashCode());
        result = result * PRIME + (this.isFileRename() ? 79 : 97);
        final Object $targetSysname = this.getTargetSysname();
        result = result * PRIME + ($targetSysname == null ? 43 : $targetSysname.hashCode());
        final Object $targetFileName = this.getTargetFileName();
        result = result * PRIME + ($targetFileName == null ? 43 : $targetFileName.hashCode());
        final Object $vsysmap = this.getVsysmap();
        result = result * PRIME + ($vsysmap == null ? 43 : $vsysmap.hashCode());
        result = result * PRIME + (this.isSync() ? 79 : 97);
        result = result * PRIME + (this.isScrtFlag() ? 79 : 97);
        result = result * PRIME + (this.isPieceFlag() ? 79 : 97);
        final Object $compressMode = this.getCompressMode();
        result = result * PRIME + ($compressMode == null ? 43 : $compressMode.hashCode());
        result = result * PRIME + (this.isPack() ? 79 : 97);
        result = result * PRIME + (this.isDontRoute() ? 79 : 97);
        final Object $lastRemoteFileName = this.getLastRemoteFileName();
        result = result * PRIME + ($lastRemoteFileName == null ? 43 : $lastRemoteFileName.hashCode());
        final long $fileSize = this.getFileSize();
        // Folds a long into an int by XORing its high and low halves; for example 0x100000002
        // gives 1 ^ 0x100000002 = 0x100000003, which becomes 3.
        result = result * PRIME + (int) ($fileSize >>> 32 ^ $fileSize);
        final long $position = this.getPosition();
        result = result * PRIME + (int) ($position >>> 32 ^ $position);
        final Object $md5 = this.getMd5();
        result = result * PRIME + ($md5 == null ? 43 : $md5.hashCode());
        final Object $escFile = this.getEscFile();
        result = result * PRIME + ($escFile == null ? 43 : $escFile.hashCode());
        final Object $prop = this.getProp();
        result = result * PRIME + ($prop == null ? 43 : $prop.hashCode());
        final Object $report = this.getReport();
        result = result * PRIME + ($report == null ? 43 : $report.hashCode());
        final Object $remoteTmpFileMd5 = this.getRemoteTmpFileMd5();
        result = result * PRIME + ($remoteTmpFileMd5 == null ? 43 : $remoteTmpFileMd5.hashCode());
        result = result * PRIME + (this.isResumeFlag() ? 79 : 97);
        final Object $socket = this.getSocket();
        result = result * PRIME + ($socket == null ? 43 : $socket.hashCode());
        final Object $in = this.getIn();
        result = result * PRIME + ($in == null ? 43 : $in.hashCode());
        final Object $out = this.getOut();
        result = result * PRIME + ($out == null ? 43 : $out.hashCode());
        final Object $initDto = this.getInitDto();
        result = result * PRIME + ($initDto == null ? 43 : $initDto.hashCode());
        final Object $authReqDto = this.getAuthReqDto();
        result = result * PRIME + ($authReqDto == null ? 43 : $authReqDto.hashCode());
        final Object $authRspDto = this.getAuthRspDto();
        result = result * PRIME + ($authRspDto == null ? 43 : $authRspDto.hashCode());
        final Object $dataReqDto = this.getDataReqDto();
        result = result * PRIME + ($dataReqDto == null ? 43 : $dataReqDto.hashCode());
        final Object $dataRspDto = this.getDataRspDto();
        result = result * PRIME + ($dataRspDto == null ? 43 : $dataRspDto.hashCode());
        final Object $seq = this.getSeq();
        result = result * PRIME + ($seq == null ? 43 : $seq.hashCode());
        result = result * PRIME + this.getSleepTime();
        result = result * PRIME + this.getNextPieceNum();
        final Object $returnFilePath = this.getReturnFilePath();
        result = result * PRIME + ($returnFilePath == null ? 43 : $returnFilePath.hashCode());
        // Hashes the key's contents, matching the Arrays.equals comparison above.
        result = result * PRIME + Arrays.hashCode(this.getDesKey());
        result = result * PRIME + this.getBufLen();
        result = result * PRIME + this.getTimeOutInterval();
        result = result * PRIME + this.getTimeOutRetryCount();
        result = result * PRIME + this.getCurrTimeOut();
        final long $startTime = this.getStartTime();
        result = result * PRIME + (int) ($startTime >>> 32 ^ $startTime);
        final long $nano = this.getNano();
        result = result * PRIME + (int) ($nano >>> 32 ^ $nano);
        return result;
    }

    /**
     * Lists the fields in declaration order. The key array is printed through Arrays.toString, and
     * other objects through their own toString.
     */
    public String toString() {
        return "FtpPut(sysname=" + this.getSysname() + ", tranCode=" + this.getTranCode() + ", remoteFileName=" + this.getRemoteFileName() + ", localFilePath=" + this.getLocalFilePath() + ", fileRename=" + this.isFileRename() + ", targetSysname=" + this.getTargetSysname() + ", targetFileName=" + this.getTargetFileName() + ", vsysmap=" + this.getVsysmap() + ", sync=" + this.isSync() + ", scrtFlag=" + this.isScrtFlag() + ", pieceFlag=" + this.isPieceFlag() + ", compressMode=" + this.getCompressMode() + ", pack=" + this.isPack() + ", dontRoute=" + this.isDontRoute() + ", lastRemoteFileName=" + this.getLastRemoteFileName() + ", fileSize=" + this.getFileSize() + ", position=" + this.getPosition() + ", md5=" + this.getMd5() + ", escFile=" + this.getEscFile() + ", prop=" + this.getProp() + ", report=" + this.getReport() + ", remoteTmpFileMd5=" + this.getRemoteTmpFileMd5() + ", resumeFlag=" + this.isResumeFlag() + ", socket=" + this.getSocket() + ", in=" + this.getIn() + ", out=" + this.getOut() + ", initDto=" + this.getInitDto() + ", authReqDto=" + this.getAuthReqDto() + ", authRspDto=" + this.getAuthRspDto() + ", dataReqDto=" + this.getDataReqDto() + ", dataRspDto=" + this.getDataRspDto() + ", seq=" + this.getSeq() + ", sleepTime=" + this.getSleepTime() + ", nextPieceNum=" + this.getNextPieceNum() + ", returnFilePath=" + this.getReturnFilePath() + ", desKey=" + Arrays.toString(this.getDesKey()) + ", bufLen=" + this.getBufLen() + ", timeOutInterval=" + this.getTimeOutInterval() + ", timeOutRetryCount=" + this.getTimeOutRetryCount() + ", currTimeOut=" + this.getCurrTimeOut() + ", startTime=" + this.getStartTime() + ", nano=" + this.getNano() + ")";
    }
}
