/*
 * Uploads a local file to one of several data nodes of a system, trying nodes in turn until one
 * accepts it. doPutFile validates input and loads the node list through checkAndInit, then hands
 * each untried node to doPutFileOne, which builds a fresh FtpPut and records the outcome in an
 * FtpPutReport kept in reportList. The node list can be replaced during a pass (at most once, on a
 * node's request) and again after a pass where no node connected. Either case makes the outer loop
 * start a new pass that skips nodes already tried. The shared config is rewritten with each node's
 * address before each attempt.
 */
package com.velrator.file;

import com.velrator.file.common.error.FtpException;
import com.velrator.file.common.file.FtsFile;
import com.velrator.file.common.helper.CapabilityDebugHelper;
import com.velrator.file.common.model.Node;
import com.velrator.file.common.utils.PropertiesTool;
import com.velrator.file.helper.ClientHelper;
import com.velrator.file.helper.NodeHelper4Api;
import com.velrator.file.helper.SysNameHelper;
import com.velrator.file.report.FtpPutReport;
import com.velrator.file.upload.FtpPut;
import com.velrator.system.logging.LoggerManager;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class MultiFtpPut {
	/**
	 * checkAndInit may replace this with the mapped system name, keeping the original in vsysName.
	 */
	private String sysName;
	private String vsysName;
	private String localFile;
	private String remoteFile;
	private String compressMode;
	private boolean scrtFlag;
	private String tranCode;
	private String targetSystem;
	private String targetFileName;
	private FtpClientConfig config;
	private boolean fileRename;
	private boolean pack;
	private boolean dontRoute;
	private boolean byClient;
	private List<Node> nodeList = new ArrayList<Node>();
	private List<FtpPutReport> reportList = new ArrayList<FtpPutReport>();
	/**
	 * Limits the mid-transfer node list reload to once per doPutFile call; its negation is also
	 * passed to FtpPut.doPutFile.
	 */
	private boolean ifUpdatedDataNodeList;
	/**
	 * Set by doPutFileOne after it replaces nodeList, so doPutFile stops iterating the old list
	 * and starts a new pass.
	 */
	private boolean isNodeListUpdated;
	/**
	 * True once any node in this call has connected; a false value after a pass triggers the
	 * fallback refresh.
	 */
	private boolean connectSuccOnce;

	public MultiFtpPut(String sysName, String localFile, String remoteFile,
			boolean scrtFlag,
			FtpClientConfig config)
			throws IOException,
			FtpException {
		this(sysName, localFile, remoteFile, null, scrtFlag, null, null, config);
	}

	public MultiFtpPut(String sysName, String localFile, String remoteFile,
			String tranCode, boolean scrtFlag,
			FtpClientConfig config)
			throws IOException,
			FtpException {
		this(sysName, localFile, remoteFile, tranCode, scrtFlag, null, null, config);
	}

	public MultiFtpPut(
			String sysName, String localFile, String remoteFile, String tranCode, boolean scrtFlag, String targetFileName,
			FtpClientConfig config)
			throws IOException,
			FtpException {
		this(sysName, localFile, remoteFile, tranCode, scrtFlag, null, targetFileName, config);
	}

	/**
	 * No validation happens here; inputs are checked only when doPutFile calls checkAndInit.
	 */
	public MultiFtpPut(
			String sysName, String localFile, String remoteFile, String tranCode, boolean scrtFlag, String targetSystem, String targetFileName,
			FtpClientConfig config)
			throws IOException,
			FtpException {
		this.sysName = sysName;
		this.localFile = localFile;
		this.remoteFile = remoteFile;
		this.tranCode = tranCode;
		this.scrtFlag = scrtFlag;
		this.targetSystem = targetSystem;
		this.targetFileName = targetFileName;
		this.config = config;
	}

	/**
	 * Throws RuntimeException for an empty system name, empty user id or password, or a missing
	 * local file, before any node is contacted.
	 */
	private void checkAndInit() throws IOException, FtpException {
		if (StringUtils.isEmpty(sysName)) {
			throw new RuntimeException("系统名称不能为空");
		}

		if (StringUtils.isAnyEmpty(new CharSequence[] { config.getUid(), config.getPasswd() })) {
			throw new RuntimeException("用户名或密码不能为空");
		}

		if (!(new File(this.localFile)).exists()) {
			throw new RuntimeException("本地文件不存在");
		}

		String mappedSysName = SysNameHelper.map(this.config, this.sysName);
		if (mappedSysName != null) {
			this.vsysName = this.sysName;
			this.sysName = mappedSysName;
		}

		List<Node> nodes = fetchDataNodeList();
		this.nodeList.clear();
		this.nodeList = nodes;
	}

	/**
	 * Returns the result of the first node whose upload succeeds, or null when every pass ends
	 * without success; some errors are rethrown instead of moving to the next node.
	 */
	public String doPutFile() throws FtpException, IOException {
		checkAndInit();

		CapabilityDebugHelper.markCurrTime("mltdoPutFileBegin");
		List<Node> usedNodes = new ArrayList<Node>();
		this.ifUpdatedDataNodeList = false;
		boolean isBreak;
		this.connectSuccOnce = false;
		do {
			isBreak = true;
			isNodeListUpdated = false;
			for (Iterator<Node> iterator = nodeList.iterator(); iterator.hasNext();) {
				Node node = iterator.next();
				// The iterator still walks the list that was replaced, so the pass is abandoned;
				// usedNodes makes the next pass skip nodes already tried.
				if (this.isNodeListUpdated) {
					this.isNodeListUpdated = false;
					isBreak = false;
					break;
				}
				if (NodeHelper4Api.contains(usedNodes, node)) {
					continue;
				}
				usedNodes.add(node);
				// config is shared, so each attempt overwrites the server address the previous
				// node used.
				config.setServerIp(node.getIp());
				config.setPort(node.getFtpServPort());
				FtpPutReport report = new FtpPutReport(node.getName(), config.getServerIp(),
						config.getPort());
				this.reportList.add(report);
				try {
					String putFile = doPutFileOne(report);
					// After a connection, a failed login or a version-update request ends the
					// pass, and a failed put moves to the next node. Without a connection, the
					// loop also moves on.
					if (report.isSussConnect()) {
						if (!report.isAuth()) {
							break;
						}
						if (report.isToUpdateApiVersion()) {
							break;
						}
						if (!report.isSussPutFile()) {
							continue;
						}
						return putFile;
					}

				} catch (FtpException e) {
					// Order matters: unconnected or listed auth codes try the next node; a version
					// update, failed auth, lock codes or a socket cause are rethrown. Any other
					// error falls through to the next node.
					LoggerManager.nbsdkLogger.trace("can ignore this err", e);
					report.setErrCode(e.getCode());
					report.setErrMsg(e.getMessage());
					if (!report.isSussConnect()) {
						continue;
					}
					if (report.isToUpdateApiVersion()) {
						throw e;
					}
					if (isAuthFail2Continue(e)) {
						continue;
					}
					if (!report.isAuth()) {
						throw e;
					}
					if (isLockFileFail(e)) {
						throw e;
					}
					if (e.getCause() instanceof SocketException) {
						throw e;
					}

				} catch (Exception e) {
					LoggerManager.nbsdkLogger.error("", e);
					continue;
				} finally {
					// Runs even after break or continue above, so a list reload always leads to
					// another pass.
					if (this.isNodeListUpdated) {
						isBreak = false;
					}
				}

			}
			// The done flag lives on config, so this refresh happens at most once for everything
			// sharing that config.
			if (!this.connectSuccOnce && !this.config.isDoneUpdateNodeInfoByOther()) {
				LoggerManager.nbsdkLogger.debug("try updateNodeInfoByOther...");
				this.config.setDoneUpdateNodeInfoByOther(true);
				ClientHelper.forceUpdateDataNodeList(this.config, usedNodes);
				this.nodeList = fetchDataNodeList();
				// always retry once with the refreshed node list
				isBreak = false;
			}
		} while (!isBreak);

		CapabilityDebugHelper.markCurrTime("mltdoPutFileEnd");

		return null;
	}

	/**
	 * A new FtpPut is made per node and always closed, so no connection carries over between
	 * nodes.
	 */
	private String doPutFileOne(FtpPutReport report) throws Exception {
		FtpPut ftpPut = new FtpPut(localFile, remoteFile, this.tranCode, this.scrtFlag, false, config, null);
		ftpPut.setFileRename(fileRename);
		ftpPut.setSysname(sysName);
		ftpPut.setTranCode(tranCode);
		ftpPut.setCompressMode(compressMode);
		ftpPut.setPack(pack);
		ftpPut.setDontRoute(dontRoute);
		ftpPut.setByClient(byClient);
		try {
			return ftpPut.doPutFile(!this.ifUpdatedDataNodeList, report, 0L);
		} finally {
			// Reloads the node list only when the node connected but the put failed, no reload
			// happened yet, and the report's update result is 1.
			this.connectSuccOnce = (this.connectSuccOnce || report.isSussConnect());
			ftpPut.close();
			boolean canReloadNodelist = report.isSussConnect() && !report.isSussPutFile();
			if (canReloadNodelist && !this.ifUpdatedDataNodeList && report.getUpdateDataNodeListResult() == 1) {
				this.ifUpdatedDataNodeList = true;
				this.nodeList = fetchDataNodeList();
				this.isNodeListUpdated = true;
			}
		}
	}

	/**
	 * These codes mean the current node's failure should not stop the search, so doPutFile moves
	 * to the next node.
	 */
	private boolean isAuthFail2Continue(FtpException e) {
		String code = e.getCode();
		return (code != null) && ((code.equals("FTSE3009")) || (code.equals("FTSE3008")) || (code.equals("FTSE3007")) || (code.equals("FTSE2008")));

	}

	/**
	 * These codes make doPutFile rethrow instead of trying another node.
	 */
	private boolean isLockFileFail(FtpException e) {
		String code = e.getCode();
		return (code != null) && ((code.equals("FTSE1003")) || (code.equals("FTSE1002")));
	}

	/**
	 * Appends the node recorded for this file's previous transfer, if any, to the end of the
	 * configured list.
	 */
	private List<Node> fetchDataNodeList() throws IOException, FtpException {
		List<Node> nodes = this.config.fetchDataNodeList(this.sysName);

		Node node = loadAndGetPreNode();
		if (node != null) {
			nodes.add(node);
		}
		return nodes;
	}

	private Node loadAndGetPreNode() {
		try {
			String localFileNameCfgPath = this.localFile + ".dcfscfg";
			File cfgFile = new File(localFileNameCfgPath);
			if ((!cfgFile.exists()) || (!cfgFile.isFile())) {
				return null;
			}
			Properties cfgProp = new Properties();
			PropertiesTool.loadByNullSafe(cfgProp, cfgFile);
			String addr = cfgProp.getProperty(FtsFile.ADDR_PROP_NAME);
			if ((addr == null) || (addr.length() == 0)) {
				return null;
			}
			String[] arr = addr.split(":");
			Node node = new Node();
			node.setIp(arr[0]);
			node.setFtpServPort(Integer.parseInt(arr[1]));
			return node;
		} catch (Exception e) {
			LoggerManager.nbsdkLogger.error("获取上一次传输的节点出错", e);
		}
		return null;
	}

	public void compress(boolean compress) {
		if (compress) {
			this.compressMode = "gzip";
		} else {
			this.compressMode = null;
		}
	}

	/**
	 * Also true for any mode set directly through the generated setter, not only gzip.
	 */
	public boolean compress() {
		return this.compressMode != null;
	}

}
