/*
 * Asks the server to handle a file in one exchange. doTrans loads the singleton FtpClientConfig,
 * connects with a per-attempt timeout and keep-alive, and reads the InitDto carrying the nano and
 * random seed. It then sends a FileTransAuthReqDto with the seed-derived password, both file
 * names, the transaction code and the byClient flag. A refused reply or a non-empty error code
 * raises FtpException; otherwise only the server's save path is logged. The socket is closed on
 * every path.
 */
package com.velrator.file;

import com.velrator.file.common.dto.FileTransAuthReqDto;
import com.velrator.file.common.dto.FileTransAuthRspDto;
import com.velrator.file.common.dto.InitDto;
import com.velrator.file.common.error.FtpException;
import com.velrator.file.common.helper.DtoStreamChunkHelper;
import com.velrator.file.common.helper.PasswordHelper;
import com.velrator.file.common.msg.FileMsgBean;
import com.velrator.file.common.socket.FtpConnector;
import com.velrator.system.logging.LoggerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * 文件传输
 *
 */
@Deprecated
public class FtpTrans extends BaseFtp {
    //文件名
    private String remoteFileName;
    //客户端文件名
    private String localFileName;

    private FtpConnector conn;

    private FileMsgBean bean;

    private String tranCode;

    //操作标志
    private int opFlag;

    private long nano;

    private FtpClientConfig config;

    private Socket socket;

    private InputStream in;

    private OutputStream out;

    private InitDto initDto;

    //随机种子
    private String seq;

    private final int bufLen = 1024 * 1024;

    /**
     * Timeout step in milliseconds for connecting; attempt i waits i × timeOutInterval, so the
     * defaults give one 20-second attempt.
     */
    private int timeOutInterval = 20000;

    private int timeOutRetryCount = 1;

    private int currTimeOut;

    private FileTransAuthReqDto authReqDto;
    private FileTransAuthRspDto authRspDto;

    public FtpTrans(String localFile, String remoteFile, String tranCode, int transFlag) {
        this.localFileName = localFile;
        this.remoteFileName = remoteFile;
        this.tranCode = tranCode;
        this.opFlag = transFlag;

        // The bean holds the same names, operation flag and transaction code, with message flag
        // "601"; isSucc judges beans of this type.
        bean = new FileMsgBean();
        bean.setFileMsgFlag("601");
        bean.setClientFileName(localFileName);
        bean.setFileName(remoteFileName);
        bean.setOpFlag(opFlag);
        bean.setTranCode(tranCode);
    }


    private void connect() throws Exception {
        LoggerManager.nbsdkLogger.info("开始建立传输连接{}:{}", config.getServerIp(), config.getPort());
        int i = 1;
        while (i <= timeOutRetryCount) {
            try {
                currTimeOut = i * timeOutInterval;
                connect(currTimeOut);
                break;
            } catch (IOException e) {
                LoggerManager.nbsdkLogger.error("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", nano, config.getServerIp(), config.getPort(), i, currTimeOut, e);
                if (i == timeOutRetryCount)
                    throw e;
            }
            i++;
        }
        in = socket.getInputStream();
        out = socket.getOutputStream();

        //返回随机种子
        initDto = readDtoAndCheck(socket, in, InitDto.class);
        nano = initDto.getNano();
        seq = initDto.getSeq();
    }

    private void connect(int timeout) throws IOException, FtpException {
        socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(config.getServerIp(), config.getPort());
        socket.connect(socketAddress, timeout);
        // Enables TCP keep-alive probes on the connection, which FtpNodeListGet does not do.
        socket.setKeepAlive(true);
    }

    private void auth() throws Exception {
        LoggerManager.nbsdkLogger.debug("开始请求数据节点传输文件...");
        authReqDto = new FileTransAuthReqDto();
        authReqDto.setApiVersion(config.getApiVersion());
        authReqDto.setUid(config.getUid());
        // Uses the same seed-based password derivation as the node-list request, so auth must run
        // after connect on the same connection.
        authReqDto.setPasswd(PasswordHelper.convert(config.getPasswdMd5(), seq));
        authReqDto.setFileName(remoteFileName);
        authReqDto.setClientFileName(localFileName);
        authReqDto.setTranCode(tranCode);
        authReqDto.setByClient(byClient);

        DtoStreamChunkHelper.writeAndFlushDto(out, authReqDto);
        authRspDto = readDtoAndCheck(socket, in, FileTransAuthRspDto.class);

        // An unauthorized reply is rejected here, before trans examines the error code.
        if (!authRspDto.isAuth()) {
            throw new FtpException(authRspDto.getErrCode(), authRspDto.getNano(), authRspDto.getErrMsg());
        }
    }


    private void trans() throws FtpException {
        // This runs only after auth succeeded, yet an error code that is neither null nor empty
        // still counts as failure. The outcome comes entirely from the auth reply, because this
        // class writes no file content to the socket.
        if (authRspDto.getErrCode() != null && "".equals(authRspDto.getErrCode()) == false) {
            // 传输异常
            LoggerManager.nbsdkLogger.debug("文件传输失败->{}", authRspDto.getErrMsg());
            throw new FtpException(authRspDto.getErrCode(), authRspDto.getNano(), authRspDto.getErrMsg());
        } else {
            String fn = authRspDto.getFileSavePath();
            LoggerManager.nbsdkLogger.debug("文件传输成功，文件路径：{}", fn);
        }


    }

    public void doTrans() throws Exception {
        try {
            // The config has to be loaded first because connect and auth read the server address,
            // port, uid and password from it.
            config = FtpClientConfig.getInstance();
            connect();
            auth();
            trans();
        } catch (Exception e) {
            // The stack trace is printed, and the same exception is then rethrown unchanged.
            e.printStackTrace();
            throw e;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }


    }

    private boolean isSucc(FileMsgBean bean) {
        // A null error code or "000000" counts as success; any other code, including an empty
        // string, does not.
        return bean.getErrCode() == null || "000000".equals(bean.getErrCode());
    }
}
