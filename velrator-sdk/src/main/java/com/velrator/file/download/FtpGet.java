/*
 * Downloads a remote file into a local file through a server, either over a raw socket or as a
 * series of HTTP(S) POSTs. Each run follows a fixed order: load the local file's saved properties
 * to get a resume offset, get a nano and seq, authenticate, keep or clear any partial temp file,
 * then request data pieces from the current position until a reply sets end or last chunk. After
 * the loop it completes the file with the server's MD5 and sends one closing request. Pieces are
 * decrypted (DES over the socket, SM4 over HTTP), decompressed and written, either inline or by a
 * background writer thread fed through a queue when the piece flag is set. The steps share the
 * position, seq, key, local file and captured writer failure as instance fields.
 */
package com.velrator.file.download;

import com.velrator.file.BaseFtp;
import com.velrator.file.FtpClientConfig;
import com.velrator.file.common.chunk.ChunkConfig;
import com.velrator.file.common.cons.Constants;
import com.velrator.file.common.dto.FileDownloadAuthReqDto;
import com.velrator.file.common.dto.FileDownloadAuthRspDto;
import com.velrator.file.common.dto.FileDownloadDataReqDto;
import com.velrator.file.common.dto.FileDownloadDataRspDto;
import com.velrator.file.common.dto.InitDto;
import com.velrator.file.common.error.FtpErrCode;
import com.velrator.file.common.error.FtpException;
import com.velrator.file.common.file.FtsFile;
import com.velrator.file.common.helper.DtoStreamChunkHelper;
import com.velrator.file.common.helper.PasswordHelper;
import com.velrator.file.common.scrt.Des;
import com.velrator.file.common.utils.MD5Util;
import com.velrator.file.helper.DesKeyHelper;
import com.velrator.file.helper.NetworkSpeedCtrlHelper;
import com.velrator.file.report.FtpGetReport;
import com.velrator.file.utils.HttpClientUtil;
import com.velrator.file.utils.NetUtil;
import com.velrator.file.utils.ThreadSleepUtil;
import com.velrator.sdk.aes.param.Version;
import com.velrator.sdk.gm.gmnew.SM4Utils;
import com.velrator.system.logging.LoggerManager;

import java.io.File;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * One instance drives one download at a time, and its fields carry state between steps. The cached
 * desKey is never cleared, so a reused instance keeps the key from its first secure piece.
 */
public class FtpGet extends BaseFtp {
    public static boolean forTest = false;
    public static int sleepSeconds = 5;

    private String sysname;
    private String tranCode;      // 交易码
    private String remoteFileName;     // 远程文件名
    private String localFileName;    // 本地文件名

    private String targetSysname;
    private String targetFileName;

    private String vsysmap;
    private boolean scrtFlag;
    private String compressMode;
    private String mountNodeName;
    private String lastRemoteFileName;
    private boolean pack;

    private File cfgFile;
    private String cfgFileName;
    private File tmpFile;
    private String tmpFileName;
    private File lockFile;
    private String lockFileName;
    /**
     * When true, a writer thread decodes and writes pieces; when false, the download loop does
     * that work itself.
     */
    private boolean pieceFlag;
    private long fileSize;
    /**
     * Byte offset sent in the next request. It starts from the saved properties, is replaced by
     * what auth decides, and advances as pieces arrive.
     */
    private long position;
    private String md5;
    /**
     * Local target file holding the write handle, temp file and saved properties; check() creates
     * it and close() sets it to null.
     */
    private FtsFile escFile;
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
     * Session number from the init packet on a socket, or from the caller on HTTP; sent as a
     * header and attached to logs and errors.
     */
    private long nano;
    /**
     * Session string used to convert the password and derive the decryption key, so it must be set
     * before initAuth and before the first secure piece.
     */
    private String seq;
    private int sleepTime;
    /**
     * Requested piece size, 64 * 1024 * 8 = 524288, used only until auth replaces it with the
     * server's piece number.
     */
    private int nextPieceNum = 64 * 1024 * 8;
    private String fileMd5;

    /**
     * Set from the final reply's last-chunk flag and returned by both download entry points; stays
     * false if the loop ends on end alone.
     */
    private boolean targetReturn = false;
    /**
     * Key derived on first use from the password MD5 and seq, then reused for every later piece;
     * the HTTP path derives an SM4 key and the socket path a DES key.
     */
    private byte[] desKey;
    /**
     * Base connect timeout; connect() replaces it with the configured connect timeout, and attempt
     * i waits i times this value.
     */
    private int timeOutInterval = 20000;
    /**
     * With a single attempt, a failed connect is rethrown at once.
     */
    private int timeOutRetryCount = 1;
    private int currTimeOut;
    /**
     * Hands pieces from the download loop to the writer thread in piece mode; the deque is
     * unbounded, so put never waits for room.
     */
    private BlockingQueue<FileContent> fileContQueue = new LinkedBlockingDeque<>();
    /**
     * Failure captured by the writer thread; getFile rethrows it on the calling thread after join,
     * and join makes the write visible there.
     */
    private Exception ex;
    private boolean writeFlag = true;

    private WriteContentThread writeContent;
    /**
     * Start of the current download in milliseconds; getFile measures its overall timeout from
     * this value.
     */
    private long startTime = 0L;

    /**
     * Sets only file names, secure flag and config; tranCode, piece mode and compression stay
     * unset.
     */
    private FtpGet(String remoteFile, String localFile,
                   boolean scrtFlag, FtpClientConfig config, HashMap<String, String> customHeaders) throws FtpException {
        this.config = config;
        this.remoteFileName = remoteFile;
        this.localFileName = localFile;
        this.scrtFlag = scrtFlag;
    }

    /**
     * 默认不设置加密，压缩，断点续传
     *
     * @param customHeaders  http方式时附加的请求头，非http方式可置为null
     */
    public FtpGet(String remoteFileName, String localFileName, String tranCode, FtpClientConfig config, HashMap<String, String> customHeaders) {
        // Delegates with all three flags false, so pieces arrive unencrypted and uncompressed and
        // are written inline by the loop.
        this(remoteFileName, localFileName, tranCode, false, false, false, config, customHeaders);
    }

    /**
     * Compression is carried only as the mode string "gzip"; when compressFlag is false
     * compressMode stays null, and null goes out in the auth and data requests.
     */
    public FtpGet(String remoteFileName, String localFileName, String tranCode,
                  boolean scrtFlag, boolean compressFlag, boolean pieceFlag, FtpClientConfig config, HashMap<String, String> customHeaders) {
        this.remoteFileName = remoteFileName;
        this.localFileName = localFileName;
        this.tranCode = tranCode;
        this.scrtFlag = scrtFlag;
        this.pieceFlag = pieceFlag;
        if (compressFlag) {
            this.compressMode = "gzip";
        }
        this.config = config;
        this.customHeaders = customHeaders;
    }

    /**
     * 功能：让调用方可以去选择模式（是否加密、是否压缩、是否断点续传）
     *
     * @param mode           0，默认不加密、不压缩、不断点续传
     *                       1，加密
     *                       2，压缩
     *                       3，加密、压缩
     *                       4，断点续传
     *                       5，加密、断点续传
     *                       6，压缩、断点续传
     *                       7，加密、压缩、断点续传
     * @param customHeaders  http方式时附加的请求头，非http方式可置为null
     */
    public FtpGet(String remoteFileName, String localFileName, String tranCode, int mode, FtpClientConfig config, HashMap<String, String> customHeaders) {
        boolean scrtFlag = false;
        boolean compressFlag = false;
        boolean pieceFlag = false;

        // Modes form a bit set, 1 secure, 2 compress, 4 piece; for example mode 6 = 2 + 4 gives
        // compression with the writer thread. Values outside 0–7 match no case and leave all three
        // flags false.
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
            case 4:
                pieceFlag = true;
                break;
            case 5:
                scrtFlag = true;
                pieceFlag = true;
                break;
            case 6:
                compressFlag = true;
                pieceFlag = true;
                break;
            case 7:
                scrtFlag = true;
                compressFlag = true;
                pieceFlag = true;
                break;
        }

        this.tranCode = tranCode;
        this.localFileName = localFileName;
        this.remoteFileName = remoteFileName;
        this.scrtFlag = scrtFlag;
        if (compressFlag) {
            this.compressMode = "gzip";
        }
        this.pieceFlag = pieceFlag;
        this.config = config;
        this.customHeaders = customHeaders;
    }

    /**
     * Builds escFile for the local name and takes the resume offset from its saved properties; it
     * must run before connect, which sets the nano on escFile.
     */
    private void check() throws IOException, FtpException {
        this.escFile = new FtsFile(this.localFileName);
        this.escFile.loadFileProperties();
        this.position = this.escFile.getPropPosition();
    }

    /**
     * Builds the request from current fields, so sysname, target names, vsysmap and mount node
     * must be set before a download starts. The password goes out converted with seq, which is why
     * seq must already be known.
     */
    private void initAuth() throws IOException, FtpException {
        this.authReqDto = new FileDownloadAuthReqDto();
        this.authReqDto.setApiVersion(config.getApiVersion());
        this.authReqDto.setUid(config.getUid());
        this.authReqDto.setPasswd(PasswordHelper.convert(config.getPasswdMd5(), this.seq));
        this.authReqDto.setSysname(this.sysname);
        this.authReqDto.setFileName(this.remoteFileName);
        this.authReqDto.setClientFileName(this.localFileName);
        this.authReqDto.setTranCode(this.tranCode);
        this.authReqDto.setClientNodelistVersion(this.config.getNodelistVersion2());
        this.authReqDto.setVsysmap(this.vsysmap);
        this.authReqDto.setTargetSysname(this.targetSysname);
        this.authReqDto.setTargetFileName(this.targetFileName);
        this.authReqDto.setMountNodeName(this.mountNodeName);
        this.authReqDto.setCompressMode(this.compressMode);
        this.authReqDto.setByClient(this.byClient);
        this.authReqDto.setClientIp(this.config.getClientIp());
        // Offers the server the saved offset, or after a redirect the offset the first auth
        // settled on.
        this.authReqDto.setPropPosition(this.position);
    }

    /**
     * Uses a fresh report and no overall timeout; a timeout of 0 disables the check in getFile.
     */
    public boolean doGetFile() throws Exception {
        return doGetFile(true, new FtpGetReport(), 0);
    }

    /**
     * Timeout is given in seconds here and converted to milliseconds, for example 30 becomes
     * 30000.
     */
    public boolean doGetFile(long timeout) throws Exception {
        return doGetFile(true, new FtpGetReport(), timeout * 1000);
    }

    /**
     * Socket download. Each step needs state from the one before: auth needs the seq read by
     * connect, and connect needs the escFile built by check. Returns false without throwing when
     * the server reports the file absent; otherwise returns whether the final reply carried the
     * last-chunk flag. Any exception is logged, copied into the report if it is an FtpException,
     * and rethrown after close().
     */
    public boolean doGetFile(boolean ifUpateNodeList, FtpGetReport report, long timeout) throws Exception {
        startTime = System.currentTimeMillis();
        this.report = report;

        try {
            check();
            connect();
            report.setSussConnect(true);
            initAuth();
            auth();
            // May drop this socket and authenticate again on another node named in the auth reply.
            this.reConnectCheck();
            report.setAuth(true);

            boolean fileExists = this.authRspDto.isFileExists();
            report.setFileExists(fileExists);
            if (!fileExists) {
                LoggerManager.nbsdkLogger.warn("nano:{}#\u6587\u4ef6\u4e0d\u5b58\u5728!#ipPort:{}:{}", this.nano, this.config.getServerIp(), this.config.getPort());
                report.setSussGetFile(false);
                return false;
            }

            this.getFile(timeout);
            // Completes the local file against the MD5 from the final data reply, then sends the
            // closing request over the still-open socket.
            this.escFile.finish(this.fileMd5);
            this.report();
        } catch (Exception e) {
            FtpException ce;
            if (e instanceof FtpException) {
                ce = (FtpException) e;
                LoggerManager.nbsdkLogger.error("nano:{}#\u4e0b\u8f7d\u5931\u8d25#errCode:{},errMsg:{}", ce.getNano(),
                        ce.getCode(), ce.getMessage(), ce);
                report.setErrCode(ce.getCode());
                report.setErrMsg(ce.getMessage());
            } else {
                LoggerManager.nbsdkLogger.error("IOException err", e);
            }
            throw e;
        } finally {
            // Runs on success, on a missing file and on failure; it closes socket and file and
            // interrupts a live writer thread.
            this.close();
        }

        report.setSussGetFile(this.targetReturn);
        return this.targetReturn;
    }

    public boolean doGetFileByHttp(long nano, long timeout) throws Exception {
        return doGetFileByHttp(nano, timeout, Constants.Protocol.HTTP.getKey());
    }

    public boolean doGetFileByHttps(long nano, long timeout) throws Exception {
        return doGetFileByHttp(nano, timeout, Constants.Protocol.HTTPS.getKey());
    }

    /**
     * HTTP variant. There is no socket, so the caller supplies nano and seq is made here as a
     * random digit string, and each step is one POST through the same client. Unlike the socket
     * path, a missing file throws an FtpException. The timeout is compared directly with elapsed
     * milliseconds.
     */
    public boolean doGetFileByHttp(long nano, long timeout, String protocol) throws Exception {
        this.nano = nano;
        startTime = System.currentTimeMillis();
        this.report = new FtpGetReport();
        CloseableHttpClient http = HttpClientUtil.getHttpClinet();

        try {
            this.check();
            LoggerManager.nbsdkLogger.info("start get ...");
            // 计算 seq
            this.seq = String.valueOf(new Random().nextLong());
            // Drops a leading minus so seq holds digits only; for example "-42" becomes "42".
            if (this.seq.startsWith("-")) {
                this.seq = this.seq.substring(1);
            }
            LoggerManager.nbsdkLogger.info("nano : {}, seq : {}", nano, this.seq);
            // Set here because HTTP has no init packet to supply the nano.
            this.escFile.setNano(nano);
            this.report.setSussConnect(true);
            LoggerManager.nbsdkLogger.info("authinfo prepare...");
            this.initAuth();
            LoggerManager.nbsdkLogger.info("auth------start");
            this.auth(http, protocol);
            LoggerManager.nbsdkLogger.info("auth------end");
            this.report.setAuth(true);

            boolean fileExists = this.authRspDto.isFileExists();
            this.report.setFileExists(fileExists);
            if (!fileExists) {
                LoggerManager.nbsdkLogger.warn("nano:{}#\u6587\u4ef6\u4e0d\u5b58\u5728!#ipPort:{}:{}", nano, this.config.getServerIp(),
                        this.config.getPort());
                this.report.setSussGetFile(false);
                throw new FtpException("FTSE0502", FtpErrCode.getCodeMsg("FTSE0502"));
            }

            LoggerManager.nbsdkLogger.info("get------start");
            this.getFile(timeout, http, protocol);
            LoggerManager.nbsdkLogger.info("get------end");
            this.escFile.finish(this.fileMd5);
            // Same completion as the socket path, but the closing request is sent as a POST.
            this.report(http, protocol);
        } catch (IOException e) {
            LoggerManager.nbsdkLogger.error("IOException err", e);
            throw e;
        } catch (FtpException e) {
            LoggerManager.nbsdkLogger.error("nano:{}#\u4e0b\u8f7d\u5931\u8d25#errCode:{},errMsg:{}", e.getNano(),
                    e.getCode(), e.getMessage());
            this.report.setErrCode(e.getCode());
            this.report.setErrMsg(e.getMessage());
            throw e;
        } catch (Exception e) {
            LoggerManager.nbsdkLogger.error("Exception err", e);
            throw e;
        } finally {
            if (http != null) {
                http.close();
            }
            // Marks the cfg, tmp and lock side files next to the real file for deletion at JVM
            // exit. This must come before close(), which sets escFile to null. If escFile is null,
            // for example because check() failed, the exception is logged and swallowed so close()
            // still runs.
            try {
                this.cfgFileName = this.escFile.getRealFileName() + ".dcfscfg";
                this.cfgFile = new File(cfgFileName);
                this.cfgFile.deleteOnExit();
                this.tmpFileName = this.escFile.getRealFileName() + ".dcfstmp";
                this.tmpFile = new File(tmpFileName);
                this.tmpFile.deleteOnExit();
                this.lockFileName = this.escFile.getRealFileName() + ".dcfslock";
                this.lockFile = new File(lockFileName);
                this.lockFile.deleteOnExit();
            } catch (Exception e) {
                LoggerManager.nbsdkLogger.info("\u5220\u9664\u4e34\u65f6\u6587\u4ef6");
            }
            this.close();
        }

        this.report.setSussGetFile(this.targetReturn);
        return this.targetReturn;
    }

    /**
     * Returns the configured base URL followed by /download.
     */
    private String initializationUrl(String protocol) throws FtpException {
        if (StringUtils.isBlank(protocol) || !Constants.Protocol.isInclude(protocol)) {
            protocol = Constants.Protocol.HTTP.getKey();
        } else {
            protocol = protocol.toLowerCase();
        }

        StringBuilder builder = new StringBuilder();
        builder.append(protocol).append("://").append(config.getServerIp()).append(":").append(this.config.getPort())
                .append("/download");
        return config.getBaseUrl() + "/download";
    }

    /**
     * The server can redirect through the auth reply: a null address or "1" means stay; anything
     * else is read as ip:port. The old socket is closed quietly and escFile is closed so the
     * second auth can reopen it. The new connection brings a new nano and seq, so initAuth runs
     * again before auth.
     */
    private void reConnectCheck() throws Exception {
        String targetAddr = this.authRspDto.getTargetNodeAddr();
        if (null != targetAddr && !"1".equals(targetAddr)) {
            try {
                this.socket.close();
            } catch (Exception e) {
            }
            String ippt[] = targetAddr.split(":");
            String ip = ippt[0].trim();
            int port = Integer.parseInt(ippt[1]);
            this.escFile.close();
            this.connect2(ip, port);
            this.report.setNano(this.nano);
            this.report.setSussConnect(true);
            this.initAuth();
            this.auth();
            return;
        }
    }

    /**
     * Same steps as connect() but to the given address, using the current timeOutInterval. It also
     * stores the address in escFile's properties.
     */
    private void connect2(String ip, int port) throws Exception {
        LoggerManager.nbsdkLogger.info("\u5f00\u59cb\u91cd\u65b0\u5efa\u7acb\u4f20\u8f93\u8fde\u63a5{}:{}", ip, port);

        // Attempt i uses i × timeOutInterval; with three attempts at 20000 ms the waits would be
        // 20000, 40000 and 60000. Only IOException is retried, and the last one is rethrown.
        for (int i = 1; i <= this.timeOutRetryCount; i++) {
            try {
                this.currTimeOut = i * this.timeOutInterval;
                this.connect2(this.currTimeOut, ip, port);
                break;
            } catch (IOException e) {
                // 连接超时，报错退出
                LoggerManager.nbsdkLogger.debug("nano:{}#connect failed#addr:{}:{}#\u8d85\u65f6\u6b21\u6570:{}, \u65f6\u95f4:{}", nano,
                        ip, port, i, currTimeOut, e);
                if (i != this.timeOutRetryCount)
                    continue;
                throw e;
            }
        }

        this.in = this.socket.getInputStream();
        this.out = this.socket.getOutputStream();
        // 读取校验返回包
        this.initDto = readDtoAndCheck(this.socket, this.in, InitDto.class);
        this.nano = this.initDto.getNano();
        this.seq = this.initDto.getSeq();
        this.escFile.setNano(this.nano);
        this.escFile.setPropAddr(ip + ":" + port);
    }

    private void connect2(int timeout, String ip, int port) throws IOException, FtpException {
        this.socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(ip, port);
        this.socket.connect(socketAddress, timeout);
    }

    private void ipCheck() throws FtpException {
        String clientIp = this.config.getClientIp();
        if (StringUtils.isNotEmpty(clientIp)) {
            if (!NetUtil.checkLocalIp(clientIp)) {
                LoggerManager.nbsdkLogger.debug("\u5ba2\u6237\u7aefIP\u5730\u5740\u6821\u9a8c\u5931\u8d25\uff0cIP\uff1a{}", clientIp);
                throw new FtpException("FTSE2515", "\u5ba2\u6237\u7aefIP\u5730\u5740\u6821\u9a8c\u5931\u8d25\uff0cIP\uff1a" + clientIp);
            }
            LoggerManager.nbsdkLogger.debug("\u5ba2\u6237\u7aefIP\u5730\u5740\u6821\u9a8c\u6210\u529f\uff0cIP\uff1a{}", clientIp);
            return;
        }
        LoggerManager.nbsdkLogger.debug("\u5ba2\u6237\u7aefIP\u5730\u5740\u6821\u9a8c\u5931\u8d25\uff0cIP\uff1a{}", clientIp);
        throw new FtpException("FTSE2515", "\u5ba2\u6237\u7aefIP\u5730\u5740\u6821\u9a8c\u5931\u8d25\uff0cIP\uff1a" + clientIp);
    }

    /**
     * Sends one empty data request marked both last chunk and end. Over HTTP the response is
     * discarded; over the socket nothing is read back.
     */
    private void report(Object... clients) throws IOException, FtpException {
        FileDownloadDataReqDto dataReqDto = new FileDownloadDataReqDto();
        ChunkConfig chunkConfig = new ChunkConfig();
        chunkConfig.setLastChunk(true);
        chunkConfig.setEnd(true);

        // clients holds the HTTP client at index 0 and the protocol at index 1; an empty array, as
        // from report(), selects the socket.
        if (clients != null && clients.length > 0) {
            CloseableHttpClient http = (CloseableHttpClient) clients[0];
            String url = this.initializationUrl(ObjectUtils.toString(clients[1]));
            byte[] bytes = DtoStreamChunkHelper.toChunkBytesByHttp(dataReqDto, chunkConfig);
            Map<String, Object> headers = new HashMap<>();
            headers.put("nano", this.nano);
            headers.put("seq", this.seq);
            headers.put("sdkVersion", Version.VERSION);
            if (this.customHeaders != null && this.customHeaders.size() > 0) {
                // Merging with (v1, v2) -> v2 lets a custom header replace nano, seq or sdkVersion
                // of the same name.
                this.customHeaders.forEach((k, v) -> headers.merge(k, v, (v1, v2) -> v2));
            }
            HttpClientUtil.doPost(http, url, headers, bytes, config.isProxy(), config.getProxyIp(),
                    config.getProxyPort(), config.getFileConnectTimeout(), config.getFileReadTimeout());
        } else {
            DtoStreamChunkHelper.writeAndFlushDto(this.out, dataReqDto, chunkConfig);
        }
    }

    /**
     * Opens the socket to the configured server, reads the init packet and copies its nano and seq
     * for the password conversion and key derivation later on.
     */
    private void connect() throws Exception {
        LoggerManager.nbsdkLogger.info("\u5f00\u59cb\u5efa\u7acb\u4f20\u8f93\u8fde\u63a5{}:{}", this.config.getServerIp(),
                this.config.getPort());
        this.timeOutInterval = this.config.getConnectTimeout();

        for (int i = 1; i <= this.timeOutRetryCount; i++) {
            try {
                this.currTimeOut = i * this.timeOutInterval;
                this.connect(this.currTimeOut);
                break;
            } catch (IOException e) {
                // 连接超时，报错退出
                LoggerManager.nbsdkLogger.error("nano:{}#connect failed#addr:{}:{}#\u8d85\u65f6\u6b21\u6570:{}, \u65f6\u95f4:{}", nano,
                        this.config.getServerIp(), this.config.getPort(), i, currTimeOut, e);
                if (i != this.timeOutRetryCount)
                    continue;
                throw e;
            }
        }

        this.in = this.socket.getInputStream();
        this.out = this.socket.getOutputStream();
        // 读取校验返回包
        this.initDto = readDtoAndCheck(this.socket, this.in, InitDto.class);
        this.nano = this.initDto.getNano();
        this.seq = this.initDto.getSeq();
        this.escFile.setNano(nano);
    }

    private void connect(int timeout) throws IOException, FtpException {
        this.socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(this.config.getServerIp(), this.config.getPort());
        this.socket.connect(socketAddress, timeout);
    }

    /**
     * Sends the auth request and throws with the server's code, nano and message unless isAuth is
     * set. On success it takes the server's piece size, pause and pack flag, then decides the
     * offset where writing resumes.
     */
    private void auth(Object... clients) throws Exception {
        if (clients != null && clients.length > 0) {
            CloseableHttpClient http = (CloseableHttpClient) clients[0];
            String url = this.initializationUrl(ObjectUtils.toString(clients[1]));
            byte[] bytes = DtoStreamChunkHelper.toChunkBytesByHttp(this.authReqDto, new ChunkConfig());
            Map<String, Object> headers = new HashMap<>();
            headers.put("nano", this.nano);
            headers.put("seq", this.seq);
            headers.put("sdkVersion", Version.VERSION);
            if (this.customHeaders != null && this.customHeaders.size() > 0) {
                this.customHeaders.forEach((k, v) -> headers.merge(k, v, (v1, v2) -> v2));
            }
            byte[] response = HttpClientUtil.doPost(http, url, headers, bytes, config.isProxy(), config.getProxyIp(),
                    config.getProxyPort(), config.getFileConnectTimeout(), config.getFileReadTimeout());
            LoggerManager.nbsdkLogger.debug("getfile auth server response: {}", new String(response));
            this.authRspDto = readDtoByByte(response, FileDownloadAuthRspDto.class);
        } else {
            DtoStreamChunkHelper.writeAndFlushDto(this.out, this.authReqDto);
            this.authRspDto = readDtoAndCheck(this.socket, this.in, FileDownloadAuthRspDto.class);
        }

        if (!this.authRspDto.isAuth()) {
            throw new FtpException(this.authRspDto.getErrCode(), this.authRspDto.getNano(),
                    this.authRspDto.getErrMsg());
        }
        // 说明认证成功
        this.nextPieceNum = this.authRspDto.getPieceNum();
        this.sleepTime = this.authRspDto.getSleepTime();
        this.pack = this.authRspDto.isPack();
        // openForWrite is given the offset asked for and returns the offset writing can actually
        // continue from.
        this.position = this.escFile.openForWrite(this.position);
        if (this.position > 0L) {
            // 已有部分内容时，校验临时文件与服务端是否一致，一致则续传
            String tmpFileMd5 = MD5Util.md5(new File(this.escFile.getTmpFileName()));
            // Any MD5 mismatch discards the partial data and restarts from the position
            // cleanContentForWrite returns; on a match reMdD5ForWrite is given the kept length
            // before new bytes are appended.
            if (tmpFileMd5.equals(this.authRspDto.getTmpMd5())) {
                this.escFile.reMdD5ForWrite(this.position);
            } else {
                LoggerManager.nbsdkLogger.info("nano:{}#flowNo:{}#\u6587\u4ef6\u5185\u5bb9\u4e0d\u4e00\u81f4,\u91cd\u65b0\u4e0b\u8f7d", this.nano);
                this.position = this.escFile.cleanContentForWrite();
            }
        } else {
            // With nothing kept, the content is still cleared, and the download starts from the
            // position returned.
            this.position = this.escFile.cleanContentForWrite();
        }
        this.escFile.setPropFileSize(this.authRspDto.getFileSize());
        this.escFile.setPropFileVersion(this.authRspDto.getFileVersion());
    }

    /**
     * Pull loop: each round may pause, asks for nextPieceNum bytes at position, and handles the
     * reply, until the reply sets end or last chunk. In piece mode the writer thread decodes and
     * writes while the loop keeps fetching; otherwise the loop does both. Afterwards it waits for
     * the writer, rethrows its failure, and records the last-chunk flag and MD5 of the final
     * reply.
     */
    private void getFile(long timeout, Object... clients) throws Exception {
        if (this.pieceFlag) {
            // 启动文件写线程
            this.writeContent = new WriteContentThread();
            this.writeContent.start();
        }

        FileDownloadDataRspDto dataRspDto;
        do {
			// Checked only before each request, so a request already in progress is not cut short;
			// a timeout of 0 disables the check.
			if (timeout > 0 && startTime > 0 && (System.currentTimeMillis() - startTime) > timeout) {
				LoggerManager.nbsdkLogger.error("nano:{}#\u6587\u4ef6\u4f20\u8f93\u8fc7\u7a0b\u8d85\u8fc7\u8bbe\u5b9a\u65f6\u95f4\uff1a#timeout:{}", this.nano, timeout);
				throw new FtpException("FTSE3014");
			}
            // The larger of the server's pause and the local speed-control pause wins; for example
            // server 0 and local 50 gives 50.
            this.sleepTime = Math.max(this.sleepTime, NetworkSpeedCtrlHelper.getSleepTime());
            if (this.sleepTime > 0) {
                ThreadSleepUtil.sleepIngoreEx(this.sleepTime);
            }

            // Each request restates the secure and compression settings and carries the current
            // position, so data is asked for from that offset.
            FileDownloadDataReqDto dataReqDto = new FileDownloadDataReqDto(this.position);
            dataReqDto.setByClient(byClient);
            dataReqDto.setCompressMode(this.compressMode);
            dataReqDto.setScrt(this.scrtFlag);
            dataReqDto.setPieceNum(this.nextPieceNum);

            if (clients != null && clients.length > 0) {
                // Over HTTP each piece is requested in SM4 mode, which matches the SM4 decryption
                // used on the HTTP branches.
                dataReqDto.setEncryptionMode(Constants.EncryptionMode.SM4.getKey());

                String url = this.initializationUrl(ObjectUtils.toString(clients[1]));
                byte[] bytes = DtoStreamChunkHelper.toChunkBytesByHttp(dataReqDto, new ChunkConfig());
                Map<String, Object> headers = new HashMap<>();
                headers.put("nano", this.nano);
                headers.put("seq", this.seq);
                headers.put("sdkVersion", Version.VERSION);
                if (this.customHeaders != null && this.customHeaders.size() > 0) {
                    this.customHeaders.forEach((k, v) -> headers.merge(k, v, (v1, v2) -> v2));
                }

                CloseableHttpClient http = (CloseableHttpClient) clients[0];
                byte[] response = HttpClientUtil.doPost(http, url, headers, bytes, config.isProxy(),
                        config.getProxyIp(), config.getProxyPort(), config.getFileConnectTimeout(), config.getFileReadTimeout());
                dataRspDto = readDtoByByte(response, FileDownloadDataRspDto.class);
            } else {
                DtoStreamChunkHelper.writeAndFlushDto(this.out, dataReqDto);
                dataRspDto = readDtoAndCheck(this.socket, this.in, FileDownloadDataRspDto.class);
            }

            LoggerManager.nbsdkLogger.debug("nano:{}#\u5b8c\u6210\u5206\u7247\u4e0b\u8f7d#position:{},contLen:{},readLen:{}", this.nano,
                    this.position, dataRspDto.getContLen(), dataRspDto.getReadLen());

            // The server proposes the next piece size and the local cap can only lower it; for
            // example server 1048576 with a cap of 262144 gives 262144.
            this.nextPieceNum = dataRspDto.getPieceNum();
            this.nextPieceNum = Math.min(this.nextPieceNum, NetworkSpeedCtrlHelper.getPieceNum());   // 可能限制了分片过大

            // The next round's pause starts from the server's value and is raised by local control
            // at the top of the loop.
            this.sleepTime = dataRspDto.getSleepTime();

            if (this.pieceFlag) {
                // In piece mode position moves by the server's readLen, before decoding, because
                // decoding happens later on the writer thread; a readLen of -1 leaves it
                // unchanged.
                if (dataRspDto.getReadLen() != -1) {
                    this.position += dataRspDto.getReadLen();
                }
                // The copy gives the queued piece its own array apart from the reply object. An
                // empty or missing payload queues null, which the writer skips while still
                // checking the piece's last flag.
                byte newFileCont[] = null;
                if (dataRspDto.getFileCont() != null && dataRspDto.getFileCont().length > 0) {
                    newFileCont = new byte[dataRspDto.getFileCont().length];
                    System.arraycopy(dataRspDto.getFileCont(), 0, newFileCont, 0, newFileCont.length);
                }
                try {
                    // an end without the last chunk ends the writer thread too
                    this.fileContQueue.put(new FileContent(newFileCont, dataRspDto.isLastChunk() || dataRspDto.isEnd(),
                            dataRspDto.isScrt(), dataRspDto.getCompressMode()));
                } catch (InterruptedException e) {
                    LoggerManager.nbsdkLogger.error("", e);
                    throw e;
                }
            } else {
                // Inline path: decrypt, decompress and write, then advance position by the decoded
                // length and save properties so a later run can resume from there.
                byte[] fileCont = dataRspDto.getFileCont();
                if (fileCont != null && fileCont.length > 0) {
                    // HTTP is recognised by clients being present; the SM4 key is derived once and
                    // kept in desKey.
                    if (dataRspDto.isScrt() && clients != null && clients.length > 0) {
                        this.desKey = this.desKey != null && this.desKey.length != 0 ? this.desKey :
                                DesKeyHelper.sm4Key(this.config.getPasswdMd5(), this.seq);
                        try {
                            fileCont = SM4Utils.decryptData_ECB(this.desKey, fileCont);
                        } catch (Exception e) {
                            throw new RuntimeException("SM4\u89e3\u5bc6\u9519\u8bef");
                        }

                    } else if (dataRspDto.isScrt()) {
                        // The socket path derives a DES key from the same password MD5 and seq,
                        // only when none is cached.
                        if (this.desKey == null || this.desKey.length == 0) {
                            this.desKey = DesKeyHelper.convert(this.config.getPasswdMd5(), this.seq);
                        }
                        fileCont = Des.decryptDES(fileCont, this.desKey);
                    }
                    String compressMode = dataRspDto.getCompressMode();
                    if (compressMode != null) {
                        fileCont = this.decompress(fileCont, compressMode);
                    }
                    this.escFile.write(fileCont, fileCont.length);
                    this.position += fileCont.length;

                    this.escFile.saveFileProperties(false);
                }
            }
        } while (!(dataRspDto.isEnd() || dataRspDto.isLastChunk()));

        // Waits for the writer to work through the queue up to the piece flagged last; until then
        // the file is not fully written.
        if (this.pieceFlag && this.writeContent != null) {
            try {
                this.writeContent.join();
            } catch (InterruptedException e) {
            }
        }

        if (this.pieceFlag && this.ex != null) {
            throw this.ex;
        }

        // Only a real last chunk counts as success; a reply that sets only end yields false.
        this.targetReturn = dataRspDto.isLastChunk();
        this.fileMd5 = dataRspDto.getMd5();
    }

    /**
     * Closes in order: socket, then file, then writer thread. A socket close error throws before
     * the file and thread are handled. Interrupting a writer blocked in take() makes it store an
     * InterruptedException in ex and stop.
     */
    public void close() throws FtpException {
        if (this.socket != null) {
            try {
                this.socket.close();
                this.socket = null;
            } catch (IOException e) {
                throw new FtpException("FTSE0003", this.nano);
            }
        }

        if (this.escFile != null) {
            this.escFile.close();
            this.escFile = null;
        }

        if (this.writeContent != null && this.writeContent.isAlive()) {
            this.writeContent.interrupt();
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
     * Reflects the server's pack flag and holds a meaningful value only after auth.
     */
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

    /**
     * Consumes queued pieces in arrival order, so bytes are written in the order they were
     * fetched. It stops after the piece whose flag came from last chunk or end, or on any
     * exception, which it stores in ex instead of throwing.
     */
    private class WriteContentThread extends Thread {
        @Override
        public void run() {
            FileContent content;
            try {
                do {
                    content = fileContQueue.take();
                    byte[] fileCont = content.getFileCont();


                    LoggerManager.nbsdkLogger.debug("" + (fileCont == null ? 0 : fileCont.length));
                    if (fileCont != null && fileCont.length > 0) {
                        if (content.isScrt() && FtpGet.this.socket == null) {
                            // HTTP(无socket)与非分片相同, 按请求的SM4解密
                            if (FtpGet.this.desKey == null) {
                                FtpGet.this.desKey = DesKeyHelper.sm4Key(FtpGet.this.config.getPasswdMd5(), FtpGet.this.seq);
                            }
                            fileCont = SM4Utils.decryptData_ECB(FtpGet.this.desKey, fileCont);
                        } else if (content.isScrt()) {
                            if (FtpGet.this.desKey == null) {
                                FtpGet.this.desKey = DesKeyHelper.convert(FtpGet.this.config.getPasswdMd5(),
                                        FtpGet.this.seq);
                            }
                            fileCont = Des.decryptDES(fileCont, FtpGet.this.desKey);
                        }

                        String compressMode = content.getCompressMode();
                        if (compressMode != null) {
                            fileCont = FtpGet.this.decompress(fileCont, compressMode);
                        }
                        // Position is not advanced here; the fetching thread already moved it by
                        // readLen.
                        FtpGet.this.escFile.write(fileCont, fileCont.length);

                        FtpGet.this.escFile.saveFileProperties(false);
                    }
                } while (!content.isLastChunk());
            } catch (FtpException e) {
                FtpGet.this.ex = e;
            } catch (InterruptedException e) {
                FtpGet.this.ex = e;
            } catch (IOException e) {
                FtpGet.this.ex = e;
            } catch (Exception e) {
                FtpGet.this.ex = e;
            }
        }
    }

    /**
     * One fetched piece plus the flags needed to decode it, so the writer thread works only from
     * this object and not from reply objects.
     */
    private class FileContent {
        private byte[] fileCont;
        private boolean isLastChunk;
        private boolean isScrt;
        private String compressMode;

        public FileContent(byte[] fileCont, boolean isLastChunk,
                           boolean isScrt, String compressMode) {
            this.fileCont = fileCont;
            // Holds lastChunk or end from the reply, so it marks the writer's final piece.
            this.isLastChunk = isLastChunk;
            this.isScrt = isScrt;
            this.compressMode = compressMode;
        }

        public byte[] getFileCont() {
            return fileCont;
        }

        public void setFileCont(byte[] fileCont) {
            this.fileCont = fileCont;
        }

        public boolean isLastChunk() {
            return isLastChunk;
        }

        public void setLastChunk(boolean lastChunk) {
            this.isLastChunk = lastChunk;
        }

        public boolean isScrt() {
            return isScrt;
        }

        public void setScrt(boolean scrt) {
            this.isScrt = scrt;
        }

        public String getCompressMode() {
            return compressMode;
        }

        public void setCompressMode(String compressMode) {
            this.compressMode = compressMode;
        }
    }
}
