/*
 * Downloads one remote file to a local path by trying the data nodes of a system in turn.
 * doGetFile validates the input, maps the system name and builds the node list, putting the node
 * from the last transfer, if one is recorded, at the head. It then either walks every node or
 * targets one named mount node. Each attempt writes the node's IP and port into the shared config,
 * runs an FtpGet and adds an FtpGetReport to reportList. The node list is refetched when no node
 * has connected, or when a connected server reports that the list changed.
 */
package com.velrator.file;

import com.velrator.file.common.error.FtpException;
import com.velrator.file.common.file.FtsFile;
import com.velrator.file.common.model.Node;
import com.velrator.file.common.utils.PropertiesTool;
import com.velrator.file.download.FtpGet;
import com.velrator.file.helper.ClientHelper;
import com.velrator.file.helper.NodeHelper4Api;
import com.velrator.file.helper.SysNameHelper;
import com.velrator.file.report.FtpGetReport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * 支持多版本发现，多节点查询，支持挂载点查询文件
 */
public class MultiFtpGet {

	private static final Logger log = LoggerFactory.getLogger(MultiFtpGet.class);
	/**
	 * This is set once any attempt connects and is not reset between calls. It stops the one-time
	 * refresh from other nodes.
	 */
	boolean connectSuccOnce = false;
	private String remoteFileName;
	private String localFileName;
	private String compressMode;
	private boolean scrtFlag;
	private String tranCode;
	private String sysName;
	private String vsysName;
	
	private String mountNodeName;

	private FtpClientConfig config;

	private List<Node> nodeList = new ArrayList<Node>();
	/**
	 * Holds one report per attempt, across every doGetFile call on this instance.
	 */
	private List<FtpGetReport> reportList = new ArrayList<FtpGetReport>();
	
	/**
	 * Becomes true after a report-triggered refresh; from then on FtpGet is called with false as
	 * its first argument.
	 */
	private boolean ifUpdatedDataNodeList;// 是否更新数据节点
	private boolean isNodeListUpdated;// 是否更新节点列表
	
	private boolean pack;
	private boolean byClient;

	public MultiFtpGet(String sysName, String remoteFileName,
			String localFileName, boolean scrtFlag, FtpClientConfig config)
			throws IOException, FtpException {
		this(sysName, remoteFileName, localFileName, null, scrtFlag, config);
	}

	public MultiFtpGet(String sysName, String remoteFileName,
			String localFileName, String tranCode, boolean scrtFlag,
			FtpClientConfig config) throws IOException, FtpException {
		this.sysName = sysName;
		this.remoteFileName = remoteFileName;
		this.localFileName = localFileName;
		this.tranCode = tranCode;
		this.scrtFlag = scrtFlag;
		this.config = config;
	}

	private void checkAndInit() throws IOException, FtpException {
		// The remote name must be absolute: "demo.txt" throws, while "/demo/fts001/stream.txt"
		// passes.
		if (this.remoteFileName == null || !this.remoteFileName.startsWith("/")) {
			throw new RuntimeException("输入的远程文件名错误");
		}
		if (StringUtils.isEmpty(sysName)) {
			throw new RuntimeException("系统名称不能为空");
		}
		if (StringUtils.isAnyEmpty(config.getUid(), config.getPasswd())) {
			throw new RuntimeException("用户名或密码不能为空");
		}
		// When a mapping exists, the caller's name is kept as vsysName and the mapped name is used
		// for node lookup.
		String mappedSysName = SysNameHelper.map(config, sysName);
		if (mappedSysName != null) {
			this.vsysName = sysName;
			this.sysName = mappedSysName;
		}

		List<Node> nodes = fetchDataNodeList();
		nodeList.clear();
		nodeList = nodes;
	}

	/**
	 * 获取数据节点列表。如有上次传输的节点，将该节点放到节点列表首部<br>
	 * 
	 * @return 节点列表
	 * @throws IOException
	 * @throws FtpException
	 */
	private List<Node> fetchDataNodeList() throws IOException, FtpException {
		List<Node> nodes = config.fetchDataNodeList(sysName);
		Node preNode = loadAndGetPreNode();
		if (preNode != null) {
			// Index 0 makes the last-used node the first one tried. If it also appears later in
			// the list, doGetFsFile skips it there through usedNodes.
			nodes.add(0, preNode);
		}
		return nodes;
	}
	
	private Node loadAndGetPreNode() {
		// 读取存放上次传输节点的配置文件，返回该节点
		try {
			// For example, local "/tmp/a.txt" is paired with "/tmp/a.txt.dcfscfg".
			String localFileNameCfgPath = this.localFileName + ".dcfscfg";
			File cfgFile = new File(localFileNameCfgPath);
			if(!cfgFile.exists() || !cfgFile.isFile())
				return null;
			
			Properties cfgProp = new Properties();
			PropertiesTool.loadByNullSafe(cfgProp, cfgFile);
			String addr = cfgProp.getProperty(FtsFile.ADDR_PROP_NAME);
			if(addr==null || addr.length()==0)
				return null;
			
			// The value is read as "host:port", so "h:2121" gives ip h and port 2121. A missing or
			// non-numeric port throws, and the catch below returns null.
			String[] arr = addr.split(":");
			Node node = new Node();
			node.setIp(arr[0]);
			node.setFtpServPort(Integer.parseInt(arr[1]));
			
			return node;
		} catch (Exception e) {
			log.error("获取上一次传输的节点出错", e);
			return null;
		}
	}
	
	public boolean doGetFile() throws FtpException, IOException {
		checkAndInit();
		if (mountNodeName == null) {
			return doGetFsFile();
		} else {
			return doGetMountFile();
		}
	}

	/**
	 * 传统复制文件，要支持多版本，多节点
	 */
	private boolean doGetFsFile() throws FtpException, IOException {
		boolean suss = false;

		//记录查询过的节点
		List<Node> usedNodes = new ArrayList<Node>();
		
		ifUpdatedDataNodeList = false;
		
		// Each pass walks nodeList. Another pass runs when the list was replaced mid-walk or when
		// the one-time refresh from other nodes happens.
		while (true) {
			boolean isBreak = true;
			isNodeListUpdated = false;
			for (Node node : nodeList) {
				//节点列表更新后，重新遍历，只查未查过的节点
				if(isNodeListUpdated){
					isNodeListUpdated = false;
					isBreak = false;
					break;
				}
				
				// Nodes tried in any earlier pass are skipped, so a restart reaches only new
				// nodes.
				if(NodeHelper4Api.contains(usedNodes, node))
					continue;
				usedNodes.add(node);
				
				config.setServerIp(node.getIp());
				config.setPort(node.getFtpServPort());

				FtpGetReport report = new FtpGetReport(node.getName(),config.getServerIp(), config.getPort());
				reportList.add(report);
				try {
					doGetFsFileOne(report);
					// A connected, authorised node with no version update needed ends the walk
					// only on success. A connected node that is unauthorised, or that needs a
					// version update, ends it with suss false. A node that fails to connect moves
					// on to the next.
					if (report.isSussConnect()) {
						if (report.isAuth() && !report.isToUpdateApiVersion()) {
							if (report.isSussGetFile()) {
								suss = true;
								break;
							}
						}else{
							break;
						}
					}
				} catch (FtpException e) {
					log.trace("can ignore this err", e);
					report.setErrCode(e.getCode());
					report.setErrMsg(e.getMessage());
					// After a connection, these are rethrown: a needed version update, failed auth
					// with a code outside the listed ones, or a socket cause. The listed codes and
					// other errors move on to the next node.
					if (report.isSussConnect()) {
						if (report.isToUpdateApiVersion()) {
							throw e;
						} else if (isAuthFail2Continue(e)) {
							continue;
						} else if (!report.isAuth()) {
							throw e;
						} else if (e.getCause() instanceof SocketException) {
							throw e;
						} else {
							continue;
						}
					}else{
						continue;
					}
				} catch (Exception e) {
					log.error("", e);
					continue;
				} finally {
					// This runs even when a catch branch continues, so a list replaced during a
					// failed attempt still forces another pass.
					if (isNodeListUpdated)
						isBreak = false;
				}

				continue;
			}
			
			// 判断是否从其他节点更新nodelist
			if ( !this.connectSuccOnce && !config.isDoneUpdateNodeInfoByOther() ) {
				log.debug("try updateNodeInfoByOther...");
				config.setDoneUpdateNodeInfoByOther(true);
				ClientHelper.forceUpdateDataNodeList(this.config, usedNodes);
				nodeList = fetchDataNodeList();
			} else {
				if (isBreak)
					break;
			}
			
		}
		
		return suss;
	}

	private void doGetFsFileOne(FtpGetReport report) throws FtpException,
			IOException {
		FtpGet ftpGet = new FtpGet(this.remoteFileName, this.localFileName, tranCode,
				this.scrtFlag, false, false, this.config, null);
		ftpGet.setSysname(this.sysName);
		ftpGet.setTranCode(tranCode);
		ftpGet.setCompressMode(compressMode);
		ftpGet.setByClient(byClient);
		
		try {
			ftpGet.doGetFile(!ifUpdatedDataNodeList, report, 0L);
			this.pack = ftpGet.isPack();
		} catch (FtpException exception) {
			throw exception;
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			// Placed in finally so that failed attempts still record the connection and close the
			// FtpGet.
			this.connectSuccOnce = this.connectSuccOnce || report.isSussConnect();
			ftpGet.close();
			
			// A refresh needs a connection without the file, a report result of 1, and no earlier
			// refresh in this doGetFsFile.
			boolean canReloadNodelist = report.isSussConnect() && !report.isSussGetFile();
			if(canReloadNodelist){
				if (!ifUpdatedDataNodeList && report.getUpdateDataNodeListResult() == 1) {
					ifUpdatedDataNodeList = true;
					nodeList = fetchDataNodeList();
					isNodeListUpdated = true;
				}
			}
		}
	}

	private Node getMountNode(){
		for(Node node : nodeList){
			// Returns the first node whose name matches, or null when none matches or the list is
			// empty.
			if(mountNodeName.equals(node.getName())){
				return node;
			}
		}
		return null;
	}
	
	/**
	 * Tries the mount node at most twice: once from the current list, and again after a forced
	 * refresh only if that refresh resolves a different node.
	 */
	private boolean doGetMountFile() throws FtpException, IOException {
		FtpGetReport report = null;
		Node mountNode = getMountNode();
		FtpException lastException = null;
		
		if (mountNode != null) {
			try {
				report = getMountFileOnce(mountNode);
				
				if (report.isSussConnect()) {
					return report.isSussGetFile();
				}
			} catch (FtpException e) {
				// FTSE2009 is rethrown at once, with no refresh. Other FtpExceptions are kept for
				// after the refresh.
				if ("FTSE2009".equals(e.getCode())) {
					throw e;
				}
				lastException = e;
			}
		}

		//force updateNode
		ClientHelper.forceUpdateDataNodeList(this.config, new ArrayList<Node>());
		this.nodeList = fetchDataNodeList();
		
		Node newMountNode = getMountNode();
		boolean equals = NodeHelper4Api.equals(newMountNode, mountNode);
		// The same node after the refresh means no second try: the saved error is rethrown, or
		// false is returned.
		if (equals) {
			if (lastException != null) {
				throw lastException;
			}
			return false;
		} else {
			mountNode = newMountNode;
		}

		if (mountNode != null) {
			report = getMountFileOnce(mountNode);

			if (report.isSussConnect()) {
				return report.isSussGetFile();
			} else {
				return false;
			}
		} else {
			// Reached when the refreshed list has no node with the mount name.
			throw new FtpException("FTSE3011", "找不到节点#" + mountNodeName);
		}
	}
	
	private FtpGetReport getMountFileOnce(Node mountNode) throws FtpException {		
		this.config.setServerIp(mountNode.getIp());
		this.config.setPort(mountNode.getFtpServPort());
		FtpGet ftpGet = new FtpGet(this.remoteFileName, this.localFileName, tranCode,
				this.scrtFlag, false, false, this.config, null);
		ftpGet.setSysname(this.sysName);
		ftpGet.setTranCode(tranCode);
		ftpGet.setMountNodeName(mountNodeName);
		ftpGet.setByClient(byClient);
		
		FtpGetReport report = new FtpGetReport(mountNode.getName(),
				config.getServerIp(), config.getPort());

		reportList.add(report);
		try {
			// Unlike doGetFsFileOne, this always passes true as the first argument.
			ftpGet.doGetFile(true, report, 0L);
		} catch (FtpException exception) {
			throw exception;
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			ftpGet.close();
		}
		return report;
	}
	
	
	/**
	 * 登录时版本发现或权限检查返回这些错误码时，可继续尝试下一节点。
	 */
	private boolean isAuthFail2Continue(FtpException e) {
		String code = e.getCode();
		// A null code returns false.
		return code != null
				&& (code.equals("FTSE3009")
						|| code.equals("FTSE3008")
						|| code.equals("FTSE3007")
						|| code.equals("FTSE2008"));
	}

	/**
	 * 开启时使用 gzip 压缩模式，关闭时不压缩。
	 */
	public void compress(boolean compress) {
		// Only "gzip" is set here; false clears any mode, including one given through
		// setCompressMode.
		if(compress)
			this.compressMode = "gzip";
		else
			this.compressMode = null;
	}

	public boolean compress() {
		// True for any non-null mode, not only "gzip".
		return this.compressMode != null;
	}

	/**
	 * 设置压缩模式。不调用此方法，默认不压缩。
	 * 
	 * @param compressMode
	 */
	public void setCompressMode(String compressMode) {
		this.compressMode = compressMode;
	}
	
	public String getCompressMode() {
		return this.compressMode;
	}
	
	public String getSysName() {
		return sysName;
	}

	public String getVsysName() {
		return vsysName;
	}

	public String getTranCode() {
		return tranCode;
	}

	public void setTranCode(String tranCode) {
		this.tranCode = tranCode;
	}

	public String getMountNodeName() {
		return mountNodeName;
	}

	public void setMountNodeName(String mountNodeName) {
		this.mountNodeName = mountNodeName;
	}

	public List<FtpGetReport> getReportList() {
		return reportList;
	}

	public boolean isPack() {
		return pack;
	}

	public void setByClient(boolean byClient) {
		this.byClient = byClient;
	}
}
