/*
 * Fetches the server's node list over one socket. doGet connects, reads the InitDto carrying the
 * session nano and random seed, builds a NodeListReqDto whose password is derived from the
 * configured MD5 password and that seed, sends it and reads a NodeListRspDto. The order is
 * required: initReq needs seq from connect, and getNodeList sends the request initReq built. After
 * a successful doGet, updateConfig pushes the returned nodes, the server list version and vsysmap
 * into the config.
 */
package com.velrator.file;

import com.velrator.file.common.dto.InitDto;
import com.velrator.file.common.dto.NodeListReqDto;
import com.velrator.file.common.dto.NodeListRspDto;
import com.velrator.file.common.error.FtpException;
import com.velrator.file.common.helper.DtoStreamChunkHelper;
import com.velrator.file.common.helper.PasswordHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class FtpNodeListGet extends BaseFtp {
    private static final Logger log = LoggerFactory.getLogger(FtpNodeListGet.class);
    private String sysname;
    private String clientNodelistVersion;

    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private InitDto initDto;
    private NodeListReqDto listReqDto;
    private NodeListRspDto listRspDto;
    /**
     * This is the class's own field, set by the constructors; it hides BaseFtp.config, which stays
     * unset here.
     */
    private FtpClientConfig config;
    private long nano;
    //随机种子
    private String seq;
    /**
     * Timeout step in milliseconds for connecting; attempt i waits i × 20000 ms.
     */
    private int timeOutInterval = 20000;
    /**
     * With the default of 1, a single 20-second attempt is made. A count of zero or less skips the
     * loop, which leaves socket null so that getInputStream throws NullPointerException.
     */
    private int timeOutRetryCount = 1;

    private int currTimeOut;


    public FtpNodeListGet(String sysname, FtpClientConfig config) {
        // Uses the config's nodelist version as the version the client already holds.
        this(sysname, config.getNodelistVersion2(), config);
    }

    public FtpNodeListGet(String sysname, String clientNodelistVersion, FtpClientConfig config) {
        this.sysname = sysname;
        this.clientNodelistVersion = clientNodelistVersion;
        this.config = config;
    }


    /**
     * The socket is closed on every path, and an FtpException is logged with the nano and
     * rethrown. The method returns only true, never false.
     */
    public boolean doGet() throws Exception {
        try {
            connect();
            initReq();
            getNodeList();
        } catch (FtpException e) {
            log.debug("nano:{}#下载失败#errCode:{},errMsg:{}", nano, e.getCode(), e.getMessage(), e);
            throw e;
        } finally {
            if (socket != null) socket.close();
        }
        return true;
    }


    private void connect() throws Exception {
        int i = 1;
        // For example, with setTimeOutRetryCount(3) the attempts use 20000, 40000 and 60000 ms,
        // and each attempt opens a new Socket.
        while (i <= timeOutRetryCount) {
            try {
                currTimeOut = i * timeOutInterval;
                connect(currTimeOut);
                break;
            } catch (IOException e) {
                log.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", nano, config.getServerIp(), config.getPort(), i, currTimeOut, e);
                if (i == timeOutRetryCount)
                    throw e;
            }
            i++;
        }
        in = socket.getInputStream();
        out = socket.getOutputStream();

        //返回随机种子
        initDto = readDtoAndCheck(socket, in, InitDto.class);
        // The preceding InitDto read goes through BaseFtp's retry loop, whose 2-second steps are
        // independent of the connect timeout; nano and seq are kept for logging and for the
        // password.
        nano = initDto.getNano();
        seq = initDto.getSeq();
    }

    private void connect(int timeout) throws Exception {
        socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(config.getServerIp(), config.getPort());
        socket.connect(socketAddress, timeout);
    }


    private void initReq() throws Exception {
        listReqDto = new NodeListReqDto();
        listReqDto.setApiVersion(config.getApiVersion());
        listReqDto.setUid(config.getUid());
        // The configured password is not sent as is: PasswordHelper combines it with the seed just
        // received, so the sent value depends on this connection.
        listReqDto.setPasswd(PasswordHelper.convert(config.getPasswdMd5(), seq));
        listReqDto.setSysname(sysname);
        listReqDto.setClientNodelistVersion(clientNodelistVersion);
    }

    private void getNodeList() throws Exception {
        //向服务端发送请求
        DtoStreamChunkHelper.writeAndFlushDto(out, listReqDto);
        //获取服务端返回节点列表
        listRspDto = readDtoAndCheck(socket, in, NodeListRspDto.class);

        log.debug("nano:{}#返回的节点列表:{}", nano, listRspDto.getNodesData());
        // A reply that is not an error frame can still refuse access, and that refusal is raised
        // as an FtpException with the reply's code.
        if (!listRspDto.isAuth()) {
            throw new FtpException(listRspDto.getErrCode(), listRspDto.getNano(), listRspDto.getErrMsg());
        }
    }


    public void updateConfig() throws FtpException {
        // Requires a successful doGet first; until then listRspDto is null and this call throws
        // NullPointerException.
        config.updateConfig(listRspDto.getNodesData(), listRspDto.getServerNodelistVersion(), listRspDto.getVsysmap());
    }

    public NodeListRspDto getListRspDto() {
        return listRspDto;
    }

    public int getTimeOutInterval() {
        return timeOutInterval;
    }

    public void setTimeOutInterval(int timeOutInterval) {
        this.timeOutInterval = timeOutInterval;
    }

    public int getTimeOutRetryCount() {
        return timeOutRetryCount;
    }

    public void setTimeOutRetryCount(int timeOutRetryCount) {
        this.timeOutRetryCount = timeOutRetryCount;
    }
}
