/*
 * Uploads an in-memory byte array to a file server, either over one raw socket or as a series of
 * HTTP(S) POSTs. Both paths follow the same order: check opens the bytes as an FtsStream, initAuth
 * builds the auth request, auth sends it and takes the piece size, pause and start position from
 * the reply, and putFile then sends pieces until an end condition is met. Pieces are
 * gzip-compressed only when that makes them smaller, and are then encrypted: DES on the socket
 * path, SM4 on the HTTP path. The socket path may reconnect to a node named in the auth reply and
 * writes the reply's node list back into the config. Every step shares state through instance
 * fields, and the outcome is recorded in an FtpPutReport.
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
import com.velrator.file.common.file.FtsStream;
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
import com.velrator.system.logging.LoggerManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import lombok.Data;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * 上传流
 */

@Data
public class FtpPutStream extends BaseFtp {

    /**
     * When true, each round of both upload loops first sleeps for sleepSeconds, which slows every
     * piece.
     */
    public static boolean forTest = false;

    public static int sleepSeconds = 5;

    /**
     * Set only by the HTTP path, when an upload starts.
     */
    private long startTime = 0;

    private String sysname;

    private String tranCode;

    private String remoteFileName;

    private byte[] localStream;

    private boolean fileRename;

    /**
     * Filled from the HTTP auth reply and compared with the MD5 of the same number of local bytes
     * to decide whether to resume.
     */
    private String remoteTmpFileMd5;

    private String targetSysname;

    private String targetFileName;

    private String vsysmap;

    private boolean sync;

    private boolean scrtFlag;

    private String compressMode;

    private boolean pack;

    private boolean dontRoute;

    private String lastRemoteFileName;

    private long fileSize;

    /**
     * Byte offset of the next piece; each data request carries it, and it is advanced by the raw
     * bytes read, not by the compressed or encrypted size.
     */
    private long position;

    /**
     * Only the HTTP loop reads this: when true, the loop keeps its own piece size and pause and
     * stops on its own last chunk.
     */
    private boolean pieceFlag;

    private String md5;

    private FtsStream escFileStream;

    private Properties prop;

    private FtpPutReport report;

    /**
     * Sent with each data request; the socket auth always clears it, and the HTTP auth sets it
     * from the MD5 comparison.
     */
    private boolean resumeFlag;

    private Socket socket;

    private InputStream in;

    private OutputStream out;

    private InitDto initDto;

    private FileUploadAuthReqDto authReqDto;

    private FileUploadAuthRspDto authRspDto;

    private FileUploadDataReqDto dataReqDto;

    private FileUploadDataRspDto dataRspDto;

    /**
     * On the HTTP path this is the caller's value; on the socket path the server's InitDto
     * replaces it on connect.
     */
    private long nano;

    /**
     * Feeds the password conversion and the encryption key. It is random on the HTTP path, comes
     * from InitDto on the socket path, and may be replaced by the route seq.
     */
    private String seq;

    /**
     * Pause before each piece; the larger of the server value and the NetworkSpeedCtrlHelper value
     * is used.
     */
    private int sleepTime;

    /**
     * Requested piece size, 512 KiB until the server sends one; each round caps it at bufLen and
     * at the helper's limit.
     */
    private int nextPieceNum = 1024 * 512;

    private String localFileName;

    private String returnFilePath;

    /**
     * Derived from the password MD5 and seq on the first encrypted piece and reused for the rest
     * of the upload.
     */
    private byte[] desKey;

    /**
     * Size of the read buffer and the hard upper bound on one piece.
     */
    private final int bufLen = 1024 * 1024;

    /**
     * connect() overwrites this with the config connect timeout; connect2 uses whatever value is
     * current.
     */
    private int timeOutInterval = 20 * 1000;

    /**
     * With the value 1, the connect loops make a single attempt whose timeout equals
     * timeOutInterval; with 3 and 20000 the timeouts would be 20000, 40000 and 60000.
     */
    private int timeOutRetryCount = 1;

    private int currTimeOut;

    /**
     * Merged into every HTTP request's headers; a key that matches nano, seq or sdkVersion
     * replaces that built-in value.
     */
    private HashMap<String, String> customHeaders;

    /**
     * Creates an upload with neither encryption nor compression; nothing is opened until an upload
     * method runs.
     */
    public FtpPutStream(byte[] localFileStream, String remoteFileName,
                        String tranCode, FtpClientConfig config , HashMap<String, String> customHeaders)
            throws FtpException, IOException {
        super();
        this.localStream = localFileStream;
        this.remoteFileName = remoteFileName;
        this.tranCode = tranCode;
        this.config = config;
        this.customHeaders = customHeaders;
    }

    /**
     * A compressFlag of true becomes the "gzip" compress mode; otherwise compressMode stays null
     * and pieces go uncompressed.
     */
    public FtpPutStream(byte[] localFileStream, String remoteFileName, String tranCode, boolean scrtFlag,
                        boolean compressFlag, FtpClientConfig config, HashMap<String, String> customHeaders) throws FtpException, IOException {
        super();
        this.localStream = localFileStream;
        this.remoteFileName = remoteFileName;
        this.tranCode = tranCode;
        this.scrtFlag = scrtFlag;
        if (compressFlag) {
            this.compressMode = "gzip";
        }
        this.config = config;
        this.customHeaders = customHeaders;
    }

    /**
     * 使用http上传文件
     *
     * @param nano 唯一标识
     * @return String
     * @throws Exception Exception
     */
    public String doPostFileByHttp(long nano) throws Exception {
        return this.doPostFileByHttp(nano, Constants.Protocol.HTTP.getKey());
    }

    /**
     * 使用https上传文件
     *
     * @param nano 唯一标识
     * @return String
     * @throws Exception Exception
     */
    public String doPostFileByHttps(long nano) throws Exception {
        return this.doPostFileByHttp(nano, Constants.Protocol.HTTPS.getKey());
    }

    /**
     * 使用http上传文件
     *
     * @param nano     唯一标识
     * @param protocol 协议
     * @return String
     * @throws Exception Exception
     */
    public String doPostFileByHttp(long nano, String protocol) throws Exception {
        // The nano passed in is used as it is; no server handshake replaces it on this path.
        this.nano = nano;
        LoggerManager.nbsdkLogger.debug("upload file by stream. nano:{}", nano);
        this.startTime = System.currentTimeMillis();
        this.report = new FtpPutReport();
        // A single client serves the auth POST and every data POST, and the finally block closes
        // it.
        CloseableHttpClient http = HttpClientUtil.getHttpClinet();
        try {
            // check must come first, because the stream calls below and initAuth read from
            // escFileStream.
            this.check();
            LoggerManager.nbsdkLogger.debug("start put ...");
            // A random long becomes the session seq; the leading minus sign is removed so the
            // value is digits only, for example -42 becomes 42.
            this.seq = String.valueOf(new Random().nextLong());
            if (this.seq.startsWith("-")) {
                this.seq = this.seq.substring(1);
            }
            LoggerManager.nbsdkLogger.debug("nano : {}, seq : {}", nano, seq);
            this.escFileStream.setNano(nano);
            this.escFileStream.setPropAddr(this.config.getServerIp() + ":"
                    + this.config.getPort());
            this.report.setNano(nano);
            this.report.setSussConnect(true);
            LoggerManager.nbsdkLogger.debug("authinfo prepare...");
            // initAuth must follow the seq assignment, because the password sent is converted
            // using seq.
            this.initAuth();

            LoggerManager.nbsdkLogger.debug("auth------start");
            // Passing the client and the protocol selects the HTTP branch of the varargs auth
            // overload.
            this.auth(http, protocol);
            LoggerManager.nbsdkLogger.debug("auth------end");
            this.report.setAuth(true);
            LoggerManager.nbsdkLogger.debug("put------start");
            // The leading 0 fills the startTime parameter; the trailing arguments again select the
            // HTTP branch in putFile.
            this.putFile(0, http, protocol);
            LoggerManager.nbsdkLogger.debug("put------end");
            this.report.setSussPutFile(true);
            this.escFileStream.close();
        } catch (IOException e) {
            // IO failures mark the report failed but leave its error code and message unset.
            this.report.setSussPutFile(false);
            throw e;
        } catch (FtpException e1) {
            this.report.setSussPutFile(false);
            this.report.setErrCode(e1.getCode());
            this.report.setErrMsg(e1.getMessage());
            throw e1;
        } catch (Exception e) {
            // Other exceptions are logged and rethrown without updating the report.
            LoggerManager.nbsdkLogger.error("", e);
            throw e;
        } finally {
            if (null != http) {
                http.close();
            }
            this.close();
        }
        return this.returnFilePath;
    }

    public FtpPutStream(byte[] localFileStream, String remoteFileName,
                        String tranCode, int mode, FtpClientConfig config , HashMap<String, String> customHeaders) {
        super();
        boolean scrtFlag = false;
        boolean compressFlag = false;
        // mode 0 means plain, 1 encryption, 2 gzip and 3 both; any other value gives plain.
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
        this.localStream = localFileStream;
        this.remoteFileName = remoteFileName;
        this.scrtFlag = scrtFlag;
        if (compressFlag) {
            this.compressMode = "gzip";
        }
        this.config = config;
        this.customHeaders = customHeaders;
    }

    /**
     * 打开待上传的流
     *
     * @throws IOException
     * @throws FtpException
     */
    private void check() throws IOException, FtpException {
        // Reading starts at offset 0. connect() and initAuth both use this stream, so check has to
        // run before either of them.
        this.escFileStream = new FtsStream(localStream);
        this.escFileStream.openForRead(0);
    }

    /**
     * 初始化authInfo
     *
     * @throws FtpException
     * @throws IOException
     */
    private void initAuth() throws IOException, FtpException {
        this.authReqDto = new FileUploadAuthReqDto();
        this.authReqDto.setApiVersion(this.config.getApiVersion());
        this.authReqDto.setUid(this.config.getUid());
        // The password is sent only after conversion with the current seq, so a change to seq
        // requires initAuth to run again.
        this.authReqDto.setPasswd(PasswordHelper.convert(this.config.getPasswdMd5(), seq));
        this.authReqDto.setSysname(sysname);
        this.authReqDto.setFileName(this.remoteFileName);
        this.authReqDto.setFileRename(this.fileRename);
        this.authReqDto.setTranCode(this.tranCode);
        this.authReqDto.setClientNodelistVersion(this.config.getNodelistVersion2());
        // The stream's temp-file property is empty on the first call; auth fills it from the
        // reply, so a later initAuth (as in reConnectCheck) sends it back.
        this.authReqDto.setLastRemoteFileName(this.escFileStream.getPropTmpFile());
        this.authReqDto.setVsysmap(this.vsysmap);
        this.authReqDto.setTargetSysname(this.targetSysname);
        this.authReqDto.setTargetFileName(this.targetFileName);
        this.authReqDto.setScrt(this.scrtFlag);
        this.authReqDto.setCompressMode(this.compressMode);
        this.authReqDto.setPack(this.pack);
        // The file size comes from the opened stream, which is why check must already have run.
        this.authReqDto.setFileSize(this.escFileStream.getFileSize());
        this.authReqDto.setDontRoute(this.dontRoute);
        this.authReqDto.setByClient(this.byClient);
        this.authReqDto.setClientIp(this.config.getClientIp());
    }

    /**
     * 上传文件,返回文件路径
     *
     * @return String
     * @throws Exception Exception
     */
    public String doPutFile() throws Exception {
        // Uses a fresh report, so callers of this overload cannot inspect the outcome apart from
        // the returned path or the exception.
        return this.doPutFile(true, new FtpPutReport());
    }

    /**
     * 通过socket上传文件,返回文件路径
     *
     * @param ifUpateNodeList 未使用
     * @param report          上传报告
     * @return 文件路径
     * @throws Exception Exception
     */
    public String doPutFile(boolean ifUpateNodeList, FtpPutReport report)
            throws Exception {
        this.report = report;
        try {
            this.check();
            // connect reads the server's InitDto, which supplies the nano and seq that initAuth
            // and auth depend on.
            this.connect();
            report.setNano(nano);
            report.setSussConnect(true);
            this.initAuth();
            this.auth();
            // Must follow auth, because it reads the target node from authRspDto and may switch to
            // another socket and authenticate again.
            this.reConnectCheck();
            report.setAuth(true);
            // Runs before the upload and again in finally, so the node list from a successful auth
            // reaches the config even if putFile fails.
            this.updateConfig();
            this.putFile();
            report.setSussPutFile(true);
        } catch (FtpException e1) {
            report.setSussPutFile(false);
            report.setErrCode(e1.getCode());
            report.setErrMsg(e1.getMessage());
            throw e1;
        } catch (Exception e) {
            report.setSussPutFile(false);
            throw e;
        } finally {
            this.close();
            this.updateConfig();
        }
        return this.returnFilePath;
    }

    private void reConnectCheck() throws Exception {
        String targetAddr = this.authRspDto.getTargetNodeAddr();
        // A null address or "1" keeps the current connection.
        if (null == targetAddr || "1".equals(targetAddr)) {
            return;
        }
        // 重新连接跳转
        try {
            // Errors on closing the old socket are ignored because it is replaced at once.
            this.socket.close();
        } catch (Exception e) {
        }
        // addr are like ip:port
        String[] ippt = targetAddr.split(":");
        String ip = ippt[0].trim();
        int port = Integer.parseInt(ippt[1]);
        // The new node sends its own InitDto, which replaces nano and seq.
        this.connect2(ip, port);
        this.report.setNano(nano);
        this.report.setSussConnect(true);
        // The request is rebuilt so that the password uses the new node's seq and the temp file
        // name comes from the first reply.
        this.initAuth();
        this.auth();
    }

    /**
     * 连接到指定节点
     */
    private void connect2(String ip, int port) throws Exception {
        LoggerManager.nbsdkLogger.info("\u5f00\u59cb\u91cd\u65b0\u5efa\u7acb\u4f20\u8f93\u8fde\u63a5{}:{}", ip, port);
        // Attempt i uses a timeout of i times timeOutInterval and stops at the first success; the
        // last failure is rethrown.
        for (int i = 1; i <= this.timeOutRetryCount; i++) {
            try {
                this.currTimeOut = i * this.timeOutInterval;
                this.connect2(this.currTimeOut, ip, port);
                break;
            } catch (IOException e) {
                LoggerManager.nbsdkLogger.debug(
                        "nano:{}#connect failed#addr:{}:{}#\u8d85\u65f6\u6b21\u6570:{}, \u65f6\u95f4:{}", nano, ip,
                        port, i, this.currTimeOut, e);
                if (i == this.timeOutRetryCount) {
                    throw e;
                }
            }
        }
        this.in = this.socket.getInputStream();
        this.out = this.socket.getOutputStream();
        // The server speaks first; its InitDto replaces nano and seq before any request is
        // written.
        this.initDto = this.readDtoAndCheck(socket, in, InitDto.class);
        this.nano = this.initDto.getNano();
        this.seq = this.initDto.getSeq();
        this.escFileStream.setNano(this.nano);
        // The stream's address property is set to the node actually used, not the configured
        // server.
        this.escFileStream.setPropAddr(ip + ":" + port);
    }

    /**
     * 连接
     *
     * @param timeOutInterval 超时时间间隔
     * @throws IOException   IO异常
     * @throws FtpException  通信错误
     */
    private void connect2(int timeOutInterval, String ip, int port)
            throws IOException, FtpException {
        // Each call creates a new socket, so a failed attempt leaves no connection open for later
        // attempts.
        this.socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(ip, port);
        this.socket.connect(socketAddress, timeOutInterval);
    }

    private void ipCheck() throws FtpException {
        // 指定客户端IP地址
        String clientIp = this.config.getClientIp();
        // An empty client IP and a non-local client IP both fail with code FTSE2515.
        if (StringUtils.isNotEmpty(clientIp)) {
            if (!NetUtil.checkLocalIp(clientIp)) {
                LoggerManager.nbsdkLogger.debug("\u5ba2\u6237\u7aefIP\u5730\u5740\u6821\u9a8c\u5931\u8d25\uff0cIP\uff1a{}", clientIp);
                throw new FtpException("FTSE2515", "\u5ba2\u6237\u7aefIP\u5730\u5740\u6821\u9a8c\u5931\u8d25\uff0cIP\uff1a" + clientIp);
            }
            LoggerManager.nbsdkLogger.debug("\u5ba2\u6237\u7aefIP\u5730\u5740\u6821\u9a8c\u6210\u529f\uff0cIP\uff1a{}", clientIp);
        } else {
            LoggerManager.nbsdkLogger.debug("\u5ba2\u6237\u7aefIP\u5730\u5740\u6821\u9a8c\u5931\u8d25\uff0cIP\uff1a{}", clientIp);
            throw new FtpException("FTSE2515", "\u5ba2\u6237\u7aefIP\u5730\u5740\u6821\u9a8c\u5931\u8d25\uff0cIP\uff1a" + clientIp);
        }

    }

    /**
     * update nodelistMap, nodelistVersion, sysmap
     *
     * @throws Exception
     */
    private void updateConfig() throws Exception {
        // If auth never succeeded there is no reply to copy, so the config is left unchanged.
        if (this.authRspDto == null) {
            return;
        }
        // 响应中取出最新的节点列表和映射表
        this.config.updateConfig(this.authRspDto.getNodeList(),
                this.authRspDto.getServerNodelistVersion(),
                this.authRspDto.getVsysmap());
    }

    /**
     * 连接
     *
     * @throws IOException   IO异常
     * @throws FtpException  通信错误
     */
    private void connect() throws Exception {
        LoggerManager.nbsdkLogger.info("\u5f00\u59cb\u5efa\u7acb\u4f20\u8f93\u8fde\u63a5{}:{}", this.config.getServerIp(),
                this.config.getPort());
        // The configured connect timeout replaces the default interval before any attempt.
        this.timeOutInterval = this.config.getConnectTimeout();
        // Same retry scheme as connect2, against the configured server address.
        for (int i = 1; i <= this.timeOutRetryCount; i++) {
            try {
                this.currTimeOut = i * this.timeOutInterval;
                this.connect(this.currTimeOut);
                break;
            } catch (IOException e) {
                LoggerManager.nbsdkLogger.debug(
                        "nano:{}#connect failed#addr:{}:{}#\u8d85\u65f6\u6b21\u6570:{}, \u65f6\u95f4:{}", nano,
                        this.config.getServerIp(), this.config.getPort(), i,
                        this.currTimeOut, e);
                if (i == this.timeOutRetryCount) {
                    throw e;
                }
            }
        }
        this.in = this.socket.getInputStream();
        this.out = this.socket.getOutputStream();
        // The InitDto from the server supplies nano and seq for the rest of the socket session.
        this.initDto = this.readDtoAndCheck(socket, in, InitDto.class);
        this.nano = this.initDto.getNano();
        this.seq = this.initDto.getSeq();
        this.escFileStream.setNano(this.nano);
        this.escFileStream.setPropAddr(this.config.getServerIp() + ":"
                + this.config.getPort());
    }

    /**
     * 连接
     *
     * @param timeOutInterval 超时时间间隔
     * @throws IOException   IO异常
     * @throws FtpException  通信错误
     */
    private void connect(int timeOutInterval) throws IOException, FtpException {
        this.socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(this.config.getServerIp(), this.config.getPort());
        this.socket.connect(socketAddress, timeOutInterval);
    }

    /**
     * 认证
     *
     * @throws Exception
     */
    private void auth() throws Exception {
        // Sends the auth request over the open socket and blocks until the reply is read and
        // checked.
        DtoStreamChunkHelper.writeAndFlushDto(out, this.authReqDto);
        this.authRspDto = this.readDtoAndCheck(socket, in,
                FileUploadAuthRspDto.class);
        // A rejected auth throws with the server's error code, nano and message, which doPutFile
        // copies into the report.
        if (!this.authRspDto.isAuth()) {
            throw new FtpException(this.authRspDto.getErrCode(), this.authRspDto.getNano(),
                    this.authRspDto.getErrMsg());
        }
        // The server's piece size and pause become the starting values for putFile.
        this.nextPieceNum = this.authRspDto.getPieceNum();
        this.sleepTime = this.authRspDto.getSleepTime();
        // The server's remote size is read, but position is then reset to 0 with resumeFlag false,
        // so a socket upload always sends from the first byte.
        this.position = this.authRspDto.getRemoteFileSize();
        this.resumeFlag = false;
        this.position = 0;
        LoggerManager.nbsdkLogger.debug("nano:{}#\u8fd4\u56de\u8fdc\u7a0b\u6587\u4ef6position:{}", nano, this.position);
        if (this.position < 0) {
            this.position = 0;
        }
        // The temp file name is stored on the stream so that a later initAuth sends it as
        // lastRemoteFileName.
        this.escFileStream.setPropTmpFile(this.authRspDto.getTmpFileName());
        if (this.position > 0) {
            this.escFileStream.reMdD5ForRead(this.position);
        }
    }

    /**
     * 认证
     *
     * @throws Exception
     */
    private void auth(Object... clients) throws Exception {
        // clients[0] must be the HTTP client and clients[1] the protocol; doPostFileByHttp passes
        // both.
        if (null != clients && clients.length > 0) {
            CloseableHttpClient http = (CloseableHttpClient) clients[0];
            String url = initializationUrl(ObjectUtils.toString(clients[1]));
            byte[] bytes = DtoStreamChunkHelper.toChunkBytesByHttp(this.authReqDto, new ChunkConfig());
            Map<String, Object> headers = new HashMap<String, Object>(2);
            headers.put("nano", nano);
            headers.put("seq", seq);
            headers.put("sdkVersion", Version.VERSION);
            //添加自定义请求头
            if (customHeaders != null && customHeaders.size() > 0) {
                // On a duplicate key the custom value wins, because the merge function keeps the
                // second argument.
                customHeaders.forEach((k, v) -> headers.merge(k, v, (v1, v2) -> v2));
            }
            // Proxy settings and the file connect and read timeouts all come from config.
            byte[] response = HttpClientUtil.doPost(http, url, headers, bytes, this.config.isProxy(), this.config.getProxyIp(), this.config.getProxyPort(), this.config.getFileConnectTimeout(), this.config.getFileReadTimeout());
            LoggerManager.nbsdkLogger.debug("stream auth server response: {}", new String(response));
            // The HTTP reply is parsed from bytes and is not checked through readDtoAndCheck.
            this.authRspDto = this.readDtoByByte(response, FileUploadAuthRspDto.class);
        } else {
            DtoStreamChunkHelper.writeAndFlushDto(out, this.authReqDto);
            this.authRspDto = this.readDtoAndCheck(socket, in, FileUploadAuthRspDto.class);
        }
        if (!this.authRspDto.isAuth()) {
            throw new FtpException(this.authRspDto.getErrCode(), this.authRspDto.getNano(),
                    this.authRspDto.getErrMsg());
        }
        this.nextPieceNum = this.authRspDto.getPieceNum();
        this.sleepTime = this.authRspDto.getSleepTime();
        this.position = this.authRspDto.getRemoteFileSize();
        this.remoteTmpFileMd5 = this.authRspDto.getTmpFileMd5();
        // Computes the MD5 of the first position bytes of the local data, for example the first
        // 524288 bytes when the server already holds that many.
        String localFileMd5 = MD5Util.md5(new ByteArrayInputStream(localStream), position);
        this.resumeFlag = true;
        // An empty local MD5 resumes at the server's position without comparing digests.
        if (StringUtils.isEmpty(localFileMd5)) {
            this.resumeFlag = true;
            if (this.position > 0) {
                this.escFileStream.reMdD5ForRead(this.position);
            }
        } else if (!this.remoteTmpFileMd5.equals(localFileMd5)) {
            // 重新确定上传位置
            this.resumeFlag = false;
            this.position = 0;
            LoggerManager.nbsdkLogger.debug("nano:{}#\u5df2\u4e0a\u4f20\u7684\u6587\u4ef6\u5185\u5bb9Md5\u6821\u9a8c\u5931\u8d25\uff0c\u91cd\u65b0\u4e0a\u4f20\u3002", nano);
        } else {
            this.resumeFlag = true;
            if (this.position > 0) {
                this.escFileStream.reMdD5ForRead(this.position);
            }
            LoggerManager.nbsdkLogger.debug("nano:{}#\u6267\u884c\u65ad\u70b9\u7eed\u4f20,\u65ad\u70b9\u7eed\u4f20\u5f00\u59cb\u4f4d\u7f6e\uff1a{}", nano, this.position);
        }
        // A route seq from the server replaces seq, which then feeds the request headers and the
        // SM4 key.
        if (StringUtils.isNotEmpty(this.authRspDto.getRouteSeq())) {
            this.seq = this.authRspDto.getRouteSeq();
        }
        LoggerManager.nbsdkLogger.debug("nano:{}#\u8fd4\u56de\u8fdc\u7a0b\u6587\u4ef6position:{}", nano, this.position);
        // A negative server size is treated as 0.
        if (this.position < 0) {
            this.position = 0;
        }
    }

    /**
     * 分片上传文件,传入客户端时使用http
     *
     * @throws Exception
     */
    private void putFile(long startTime, Object... clients) throws Exception {
        byte[] buf = new byte[bufLen];
        int read;
        boolean finish = false;
        while (true) {
            // testing
            if (FtpPutStream.forTest) {
                ThreadSleepUtil.sleepSecondIngoreEx(FtpPutStream.sleepSeconds);
            }

            // get sleepTime at begining
            this.sleepTime = Math.max(this.sleepTime, NetworkSpeedCtrlHelper.getSleepTime());
            if (this.sleepTime > 0) {
                ThreadSleepUtil.sleepIngoreEx(this.sleepTime);
            }
            this.dataReqDto = new FileUploadDataReqDto();
            this.dataReqDto.setByClient(this.byClient);
            this.dataReqDto.setSync(this.sync);
            this.dataReqDto.setPosition(this.position);
            this.dataReqDto.setResumeFlag(this.resumeFlag);
            // Example: a piece size of 524288, a buffer of 1048576 and a helper limit of 262144
            // give 262144.
            this.nextPieceNum = Math.min(this.nextPieceNum, buf.length);
            this.nextPieceNum = Math.min(this.nextPieceNum, NetworkSpeedCtrlHelper.getPieceNum());
            // Returns the number of bytes read, at most nextPieceNum, or -1 when the data is
            // exhausted.
            read = this.escFileStream.read(buf, this.nextPieceNum);
            this.dataReqDto.setReadLen(read);
            byte[] contBytes = null;
            // A read of zero or less sends the request with null content.
            if (read > 0) {
                contBytes = new byte[read];
                System.arraycopy(buf, 0, contBytes, 0, read);
                // 压缩
                if (this.compressMode != null) {
                    byte[] dest = compress(contBytes, this.compressMode);
                    // Compression is kept only when it shrinks the piece; 1000 raw bytes that gzip
                    // to 1020 go raw and the request's compress mode is cleared.
                    if (dest.length < contBytes.length) {
                        contBytes = dest;
                        this.dataReqDto.setCompressMode(this.compressMode);
                    } else {
                        this.dataReqDto.setCompressMode(null);
                    }
                }
                // 加密(HTTP 与 FtpPut 相同, 用SM4)
                if (this.scrtFlag) {
                    this.dataReqDto.setEncryptionMode(Constants.EncryptionMode.SM4.getKey());
                    if (null == this.desKey) {
                        // The key is derived once, from the current seq, which may already be the
                        // route seq.
                        this.desKey = DesKeyHelper.sm4Key(this.config.getPasswdMd5(), seq);
                    }
                    contBytes = SM4Utils.encryptData_ECB(this.desKey, contBytes);
                }
                this.dataReqDto.setScrt(this.scrtFlag);
            }
            this.dataReqDto.fileCont(contBytes);
            // A short or -1 read marks the last chunk. A 1,300,000-byte file read in 524288-byte
            // pieces sends 524288, 524288 and then 251424, and the third piece is last. An exact
            // multiple of the piece size ends with an extra request that reads -1 and carries no
            // content.
            boolean lastChunk = read == -1 || read < this.nextPieceNum;
            String fileMd5 = null;
            if (lastChunk) {
                // The file MD5 is attached only to the last chunk, after every byte has passed
                // through the stream.
                fileMd5 = this.escFileStream.getFileMd5();
            }
            this.dataReqDto.setMd5(fileMd5);
            ChunkConfig chunkConfig = new ChunkConfig(lastChunk, lastChunk);

            if (null != clients && clients.length > 0) {
                CloseableHttpClient http = (CloseableHttpClient) clients[0];
                // Each piece is serialized and sent as its own POST, using the same headers as
                // auth.
                byte[] bytes = DtoStreamChunkHelper.toChunkBytesByHttp(this.dataReqDto, chunkConfig);
                String url = initializationUrl(ObjectUtils.toString(clients[1]));
                Map<String, Object> headers = new HashMap<>();
                headers.put("nano", nano);
                headers.put("seq", seq);
                headers.put("sdkVersion", Version.VERSION);
                //添加自定义请求头
                if (customHeaders != null && customHeaders.size() > 0) {
                    customHeaders.forEach((k, v) -> headers.merge(k, v, (v1, v2) -> v2));
                }
                byte[] response = HttpClientUtil.doPost(http, url, headers, bytes, this.config.isProxy(), this.config.getProxyIp(), this.config.getProxyPort(), this.config.getFileConnectTimeout(), this.config.getFileReadTimeout());
                LoggerManager.nbsdkLogger.debug("stream auth server response: {}", new String(response));
                this.dataRspDto = this.readDtoByByte(response, FileUploadDataRspDto.class);
            } else {
                DtoStreamChunkHelper.writeAndFlushDto(this.out, this.dataReqDto, chunkConfig);
                this.dataRspDto = this.readDtoAndCheck(this.socket, this.in, FileUploadDataRspDto.class);
            }

            // position advances only after the reply, so each request carries the offset at which
            // its own piece starts.
            if (read > 0) {
                this.position += read;
            }
            // 按块传输
            if (this.pieceFlag) {
                if (lastChunk) {
                    // lastChunk is already true here, so finish is always true and the loop ends
                    // on the client's last chunk whatever the reply says.
                    finish = this.dataRspDto.isEnd() || this.dataRspDto.isLastChunk() || lastChunk;
                    LoggerManager.nbsdkLogger.debug("nano:{}#\u5b8c\u6210\u5206\u7247\u4e0a\u4f20#position:{},length:{}", nano, this.position, read);
                    if (finish) {
                        break;
                    }
                } else {
                    LoggerManager.nbsdkLogger.debug("nano:{}#\u5b8c\u6210\u5206\u7247\u4f20\u8f93#position:{},length:{}", nano, this.position, read);
                }
            } else {
                // Without pieceFlag the server sets the next piece size and pause and decides when
                // the upload ends.
                this.nextPieceNum = this.dataRspDto.getPieceNum();
                this.sleepTime = this.dataRspDto.getSleepTime();
                finish = this.dataRspDto.isEnd() || this.dataRspDto.isLastChunk();
                LoggerManager.nbsdkLogger.debug("nano:{}#\u5b8c\u6210\u5206\u7247\u4e0a\u4f20#position:{},length:{}", nano, this.position, read);
                if (finish) {
                    break;
                }
            }
        }
        // The path is returned only when the final reply flags the last chunk; otherwise the
        // method returns null.
        if (this.dataRspDto.isLastChunk()) {
            this.returnFilePath = this.dataRspDto.getFilePath();
        }
    }

    /**
     * 上传文件
     *
     * @throws Exception
     */
    private void putFile() throws Exception {
        // Same piece logic as the HTTP loop, but every piece goes over the open socket and the
        // server alone decides when the upload ends.
        byte[] buf = new byte[bufLen];
        int read;
        boolean finish = false;
        while (true) {
            // testing
            if (FtpPutStream.forTest) {
                ThreadSleepUtil.sleepSecondIngoreEx(FtpPutStream.sleepSeconds);
            }

            // get sleepTime at begining
            this.sleepTime = Math.max(this.sleepTime, NetworkSpeedCtrlHelper.getSleepTime());
            if (this.sleepTime > 0) {
                ThreadSleepUtil.sleepIngoreEx(this.sleepTime);
            }
            this.dataReqDto = new FileUploadDataReqDto();
            this.dataReqDto.setByClient(this.byClient);
            this.dataReqDto.setSync(this.sync);
            this.dataReqDto.setPosition(this.position);
            this.dataReqDto.setResumeFlag(this.resumeFlag);
            this.nextPieceNum = Math.min(this.nextPieceNum, buf.length);
            this.nextPieceNum = Math.min(this.nextPieceNum, NetworkSpeedCtrlHelper.getPieceNum());
            read = this.escFileStream.read(buf, this.nextPieceNum);
            this.dataReqDto.setReadLen(read);
            byte[] contBytes = null;
            if (read > 0) {
                contBytes = new byte[read];
                System.arraycopy(buf, 0, contBytes, 0, read);
                // 压缩
                if (this.compressMode != null) {
                    byte[] dest = compress(contBytes,
                            this.compressMode);
                    if (dest.length < contBytes.length) {
                        contBytes = dest;
                        this.dataReqDto.setCompressMode(this.compressMode);
                    } else {
                        this.dataReqDto.setCompressMode(null);
                    }
                }
                // 加密
                if (this.scrtFlag) {
                    if (null == this.desKey) {
                        // The socket path derives a DES key through DesKeyHelper.convert, not the
                        // SM4 key used over HTTP.
                        this.desKey = DesKeyHelper.convert(this.config.getPasswdMd5(), seq);
                    }
                    contBytes = Des.encryptDES(contBytes, this.desKey);
                }
                this.dataReqDto.setScrt(this.scrtFlag);
            }
            this.dataReqDto.fileCont(contBytes);
            boolean lastChunk = read == -1 || read < this.nextPieceNum;
            String fileMd5 = null;
            if (lastChunk) {
                fileMd5 = this.escFileStream.getFileMd5();
            }
            this.dataReqDto.setMd5(fileMd5);
            ChunkConfig chunkConfig = new ChunkConfig(lastChunk, lastChunk);
            // Writes the piece and blocks for its reply, so at most one piece is in flight.
            DtoStreamChunkHelper.writeAndFlushDto(out, this.dataReqDto, chunkConfig);

            this.dataRspDto = this.readDtoAndCheck(socket, in, FileUploadDataRspDto.class);

            // 输出日志
            LoggerManager.nbsdkLogger.debug("nano:{}#\u5b8c\u6210\u5206\u7247\u4e0a\u4f20#position:{},length:{}", nano, this.position, read);
            // The reply's piece size and pause apply to the next round, after the caps at the top
            // of the loop.
            this.nextPieceNum = this.dataRspDto.getPieceNum();
            this.sleepTime = this.dataRspDto.getSleepTime();
            // Ending depends only on the reply, so a server that never sets end or last chunk
            // keeps the loop sending empty reads.
            finish = this.dataRspDto.isEnd() || this.dataRspDto.isLastChunk();
            if (finish) {
                if (this.dataRspDto.isLastChunk()) {
                    this.returnFilePath = this.dataRspDto.getFilePath();
                }
                break;
            }
            // Here position advances only when the loop continues, so a finished upload leaves it
            // at the last piece's start.
            if (read > 0) {
                this.position += read;
            }
        }
    }

    /**
     * 初始化请求地址
     *
     * @param protocol 协议
     * @return 上传地址
     * @throws FtpException
     */
    private String initializationUrl(String protocol) throws FtpException {
        if (StringUtils.isBlank(protocol) || !Constants.Protocol.isInclude(protocol)) {
            protocol = Constants.Protocol.HTTP.getKey();
        } else {
            protocol = protocol.toLowerCase();
        }

        StringBuilder builder = new StringBuilder();
        builder.append(protocol).append("://").append(this.config.getServerIp()).append(":").append(
                this.config.getPort()).append("/upload");
        // The returned address is the configured base URL followed by /upload.
        return this.config.getBaseUrl() + "/upload";
    }

    /**
     * Closes the socket and then the stream. Each reference is set to null only after it closes
     * successfully, and failures are logged and swallowed, so close never throws and can be called
     * repeatedly.
     */
    public void close() {
        if (this.socket != null) {
            try {
                this.socket.close();
                this.socket = null;
            } catch (Exception e) {
                LoggerManager.nbsdkLogger.info("nano:{}#\u8fde\u63a5\u5173\u95ed\u5f02\u5e38", this.nano, e);
            }
        }
        if (this.escFileStream != null) {
            try {
                this.escFileStream.close();
                this.escFileStream = null;
            } catch (FtpException e) {
                LoggerManager.nbsdkLogger.info("nano:{}#\u6587\u4ef6\u5173\u95ed\u5f02\u5e38", this.nano, e);
            }
        }
    }


}
