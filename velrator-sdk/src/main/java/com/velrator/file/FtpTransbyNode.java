/*
 * Sends a transfer request made of a transaction code, file names, message and transfer types, an
 * operation flag and the uid and password from the config. doReqest gets a connector from the
 * config, writes the header and reads the reply into the same bean. It times that round trip and
 * returns the file name held in the bean after the reply. The connection is always closed in a
 * finally block, and close can also be called on its own.
 */
package com.velrator.file;

import com.velrator.file.common.error.FtpException;
import com.velrator.file.common.msg.FileMsgBean;
import com.velrator.file.common.socket.FtpConnector;
import com.velrator.system.logging.LoggerManager;

public class FtpTransbyNode  {

	private FtpConnector conn;
	private FileMsgBean bean;
	private FtpClientConfig config;

	/**
	 * 构造一个文件传输的请求对象
	 * 
	 * @param localFile
	 *            客户端本地文件
	 * @param remoteFile
	 *            服务端文件
	 * @param tranCode
	 *            交易码
	 * @param config
	 *            文件传输配置信息
	 * @throws FtpException
	 *             异常
	 */
	public FtpTransbyNode(String localFile, String remoteFile, String tranCode, int transFlag,
			FtpClientConfig config,String msgType ,String transType) throws FtpException {

		this.config = config;
		bean = new FileMsgBean();
		bean.setTranCode(tranCode);
		bean.setClientFileName(localFile);
		bean.setFileName(remoteFile);
		bean.setUid(config.getUid());
		bean.setPasswd(config.getPasswdMd5());
		if ("0".equals(msgType))
		bean.setFileMsgFlag("601");
		else
		bean.setFileMsgFlag("601");
		bean.setMsgType(msgType);
		bean.setTransType(transType);
		bean.setOpFlag(transFlag);
	}

	/**
	 * 发起传输请求
	 * 
	 * @return 成功后返回文件名
	 * 
	 * @throws FtpException
	 *             操作异常
	 */
	public String doReqest() throws FtpException {
		// This start time gives the logged duration: st=1000 and et=1250 log "耗时:250ms".
		long st = System.currentTimeMillis();
		String fn = null;
		try {

			LoggerManager.debugLogger.debug("开始传输请求");
			conn = config.getConnector();
			conn.writeHead(bean);
			conn.readHead(bean);

			long et = System.currentTimeMillis();
			LoggerManager.debugLogger.debug("nano:{}#传输完毕", bean.getNano());
			LoggerManager.debugLogger.debug("耗时:{}ms", et - st);
			// A null error code is treated as success here, so a reply with no code returns the
			// bean's file name.
			if (null != bean.getErrCode() && !"000000".equals(bean.getErrCode())) {
				throw new FtpException(bean.getErrCode());
			} else {
				fn = bean.getFileName();
			}
		} catch (Exception e) {
			// Any exception that is not an FtpException, such as an I/O or runtime failure, is
			// rethrown as FTSE0002, and an FtpException is passed through as it is.
			if (e instanceof FtpException) {
				throw (FtpException) e;
			} else {
				throw new FtpException("FTSE0002");
			}
		} finally {
			// Runs on success and on failure, so the connector is released once the request ends.
			close();
		}
		return fn;
	}

	/**
	 * <pre>
	 * 关闭
	 * </pre>
	 * 
	 */
	public void close() {
		// conn is still null if getConnector was never reached, and then there is nothing to
		// close.
		if (null != conn) {
			try {
				conn.close();
			} catch (FtpException e) {
				// Errors from closing are logged with the bean's nano value and are not rethrown.
				LoggerManager.debugLogger.info("nano:{}#连接关闭异常", bean.getNano(), e);
			}
		}
	}

}
