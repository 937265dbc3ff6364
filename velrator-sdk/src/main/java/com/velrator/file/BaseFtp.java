/*
 * Base class for the socket and HTTP file-transfer clients. It turns server frames into DTOs,
 * converts an ExceptionDto into an FtpException, and wraps compression errors. The four-argument
 * read sets the socket timeout for one blocking read, while the three-argument read repeats it
 * with growing timeouts. Subclasses call these after connecting, to read each server reply.
 */
package com.velrator.file;

import com.velrator.file.common.compress.CompressFactory;
import com.velrator.file.common.dto.BaseDto;
import com.velrator.file.common.dto.ExceptionDto;
import com.velrator.file.common.error.FtpException;
import com.velrator.file.common.helper.DtoStreamChunkHelper;
import com.velrator.file.helper.DtoPrintHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;

public abstract class BaseFtp {
    //是否是socket客户端调用
    protected boolean byClient;

    public String objectName = "";
    public String bucketName = "";
    public String uploadId = "";

    public FtpClientConfig config;

    protected HashMap<String, String> customHeaders;

    public void ossInit() {
    }

    protected void checkDtoEnded(BaseDto dto) throws FtpException {
        // A DTO flagged as ended is rejected with an FtpException whose message is "end".
        if (dto.isEnd()) {
            throw new FtpException("end");
        }
    }


    /**
     * 内置超时递增+重试
     */
    protected <T extends BaseDto> T readDtoAndCheck(Socket socket, InputStream in, Class<T> tClass) throws Exception {
        BaseDto dto = null;
        long nano = 0L;
        //默认开始超时时间
        int timeOutInterval = 2000;
        //最大超时重试次数
        int timeOutRetryCount = 300;

        int currTimeOut = 0;
        int i = 1;
        // The timeout grows by 2000 ms per attempt, from 2000 ms up to 600000 ms on attempt 300.
        // In the worst case the loop waits 2000 × (1+…+300) = 90,300,000 ms, about 25 hours,
        // before giving up.
        while (i <= timeOutRetryCount) {
            try {
                //每次超时时间+2秒
                currTimeOut = i * timeOutInterval;
                dto = readDtoAndCheck(socket, in, tClass, currTimeOut);
                nano = dto.getNano();
                break;
            } catch (IOException e) {
                if (i == timeOutRetryCount)
                    throw e;
            }
            i++;
        }
        return (T) dto;
    }

    protected <T extends BaseDto> T readDtoAndCheck(Socket socket, InputStream in, Class<T> tClass, int timeout) throws Exception {
        // The timeout applies to every later blocking read on this socket until it is set again.
        socket.setSoTimeout(timeout);
        BaseDto dto = DtoStreamChunkHelper.readDto(in);
        DtoPrintHelper.print(dto);
        // An error frame from the server becomes an FtpException with its code, nano and message,
        // so callers only receive regular DTOs. tClass is not checked, and the cast to T is
        // unchecked.
        if (dto instanceof ExceptionDto) {
            ExceptionDto exceptionDto = (ExceptionDto) dto;
            throw new FtpException(exceptionDto.getErrCode(), exceptionDto.getNano(), exceptionDto.getErrMsg());
        }
        return (T) dto;
    }

    protected <T extends BaseDto> T readDtoByByte(byte[] bytes, Class<T> tClass) throws FtpException {
        // Performs the same error-frame conversion as the socket read, but on a response body
        // already held in memory.
        BaseDto dto = DtoStreamChunkHelper.fromChunkBytesByHttp(bytes, BaseDto.class);
        DtoPrintHelper.print(dto);
        if (dto instanceof ExceptionDto) {
            ExceptionDto exceptionDto = (ExceptionDto) dto;
            throw new FtpException(exceptionDto.getErrCode(), exceptionDto.getNano(), exceptionDto.getErrMsg());
        }
        return (T) dto;
    }

    public byte[] compress(byte[] src, String compressFlag) throws IOException, FtpException {
        try {
            return CompressFactory.compress(src, compressFlag);
        } catch (Exception e) {
            // Any exception from CompressFactory is rethrown as an FtpException with an empty
            // message and the original as its cause.
            throw new FtpException("", e);
        }
    }

    protected byte[] decompress(byte[] src, String compressFlag) throws IOException, FtpException {
        try {
            return CompressFactory.decompress(src, compressFlag);
        } catch (Exception e) {
            throw new FtpException("", e);
        }
    }


    /**
     * FtpTrans copies this flag into its authentication request.
     */
    public final void setByClient(boolean byClient) {
        this.byClient = byClient;
    }
}
