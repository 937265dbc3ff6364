/*
 * Builds a broadcast request header from a local file name, a remote file name, a broadcast id, an
 * operation flag and the uid and password taken from the config. The request method gets a
 * connector from the config, writes that header, reads the reply into the same bean and turns any
 * error code other than "000000" into an FtpException. The connection is kept in a field so that
 * close can release it.
 */
package com.velrator.file;

import com.velrator.file.common.error.FtpException;
import com.velrator.file.common.msg.FileMsgBean;
import com.velrator.file.common.socket.FtpConnector;
import com.velrator.system.logging.LoggerManager;

public class FtpBroadcastbyNode  {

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
	 * 
	 * @param castId
	 *            广播标号
	 * @param config
	 *            文件传输配置信息
	 * @throws FtpException
	 *             连接异常
	 */
	public FtpBroadcastbyNode(String localFile, String remoteFile, String castId, int transFlag, FtpClientConfig config)
			throws FtpException {
		this.config = config;
		bean = new FileMsgBean();
		bean.setCastId(castId);
		bean.setClientFileName(localFile);
		bean.setFileName(remoteFile);
		bean.setUid(config.getUid());
		bean.setPasswd(config.getPasswdMd5());
		bean.setFileMsgFlag("501");
		bean.setOpFlag(transFlag);
		
	}

	/**
	 * 发起广播请求 并处理返回结果
	 * 
	 * @return 成功后返回广播节点文件名
	 * 
	 * @throws FtpException
	 *             操作异常
	 */
	private String doReqest() throws FtpException {
		String fn = null;
		try {
			
			LoggerManager.debugLogger.debug("开始广播请求");
			conn = config.getConnector(); // 获取链接对象
			conn.writeHead(bean);     // 写文件请求
			// readHead fills the same bean, so getErrCode and getFileName below read the reply.
			conn.readHead(bean);      // 接收返回值

			LoggerManager.debugLogger.debug("nano:{}#广播完毕", bean.getNano());
			// Only the exact code "000000" passes, so a null error code also counts as failure
			// here.
			if (!"000000".equals(bean.getErrCode())) {
				throw new FtpException(bean.getErrCode());
			} else {
				fn = bean.getFileName();
			}
		} catch (Exception e) {
			// FtpExceptions, including the one thrown for a bad code, pass through unchanged, and
			// any other exception becomes FTSE0002.
			if (e instanceof FtpException) {
				throw (FtpException) e;
			} else {
			    throw new FtpException("FTSE0002");
			}
		} finally {
			close();
		}
		return fn;
	}

	/**
	 * <pre>
	 * 关闭连接对象
	 * </pre>
	 * 
	 */
	public void close() {
		// conn stays null until a request has got a connector, so calling close before that does
		// nothing.
		if (null != conn) {
			try {
				conn.close();
			} catch (FtpException e) {
				// Close failures are only logged, so they cannot replace the request's result or
				// exception.
				LoggerManager.debugLogger.info("nano:{}#连接关闭异常", bean.getNano(), e);
			}
		}
	}

}
