/*
 * Keeps the file-transfer client settings as one lazily created process-wide instance that all
 * callers share and mutate. getInstance loads it once from a properties file. getConnector and
 * fetchDataNodeList use the socket address, and the HTTP values are kept for the file service.
 * updateConfig replaces the node table and virtual-system map with JSON sent by the server, and
 * fetchDataNodeList then hands out copies of those lists. Any failure while loading becomes
 * FtpException with code FTSE0001.
 */
package com.velrator.file;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.velrator.file.common.error.FtpException;
import com.velrator.file.common.model.Node;
import com.velrator.file.common.socket.FtpConnector;
import com.velrator.file.common.utils.MD5Util;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 文件传输客户端配置, 进程内共享一份(可变, 非线程安全).
 * 首次 getInstance() 时读取 classpath 下的 ftpclient.properties,
 * 或系统属性 velrator.ftp.config 指定的文件.
 * 超时单位均为毫秒.
 */
@Getter
@ToString
public class FtpClientConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String CONFIG_FILE = "ftpclient.properties";

	private static final String CONFIG_PROPERTY = "velrator.ftp.config";

	/**
	 * Assigned only inside the synchronized getInstance. It stays null until a load succeeds, so a
	 * failed load is tried again on the next call.
	 */
	private static FtpClientConfig instance;

	/** socket 文件服务地址 */
	@Setter
	private String serverIp;
	@Setter
	private int port;
	private int connectTimeout;

	@Setter
	private String uid;
	@Setter
	@ToString.Exclude
	private String passwd;
	@Setter
	@ToString.Exclude
	private String passwdMd5;
	private String apiVersion;
	private String clientIp;

	/** HTTP 文件服务 */
	private String baseUrl;
	private boolean proxy;
	private String proxyIp;
	private int proxyPort;
	private int fileConnectTimeout;
	private int fileReadTimeout;

	/** 节点表 {系统名:[节点]} 及其版本, 虚拟系统名映射 {虚拟系统名:系统名} */
	private Map<String, List<Node>> nodeTable = new HashMap<String, List<Node>>();
	/**
	 * Server node-list version that belongs with nodeTable. It stays empty until updateConfig
	 * receives node data.
	 */
	private String nodelistVersion2 = "";
	private Map<String, String> vsysmap = new HashMap<String, String>();

	/** 已强制向其他节点更新过节点表 */
	@Setter
	private boolean doneUpdateNodeInfoByOther;

	public static synchronized FtpClientConfig getInstance() throws FtpException {
		if (instance == null) {
			instance = load();
		}
		return instance;
	}

	private static FtpClientConfig load() throws FtpException {
		// A file path in the system property wins over the classpath resource. A missing resource
		// yields null, which is turned into FileNotFoundException so it takes the same FTSE0001
		// route.
		String path = System.getProperty(CONFIG_PROPERTY);
		try (InputStream in = path != null ? new FileInputStream(path)
				: FtpClientConfig.class.getResourceAsStream("/" + CONFIG_FILE)) {
			if (in == null) {
				throw new FileNotFoundException(CONFIG_FILE);
			}
			Properties p = new Properties();
			p.load(in);
			FtpClientConfig c = new FtpClientConfig();
			c.serverIp = p.getProperty("serverIp");
			// port has no default. A missing key passes null to parseInt, and the resulting
			// NumberFormatException is caught below as a RuntimeException.
			c.port = Integer.parseInt(p.getProperty("port"));
			c.connectTimeout = Integer.parseInt(p.getProperty("connectTimeout", "20000"));
			c.uid = p.getProperty("uid");
			c.passwd = p.getProperty("passwd");
			// The digest is computed once here; setPasswd does not recompute it.
			c.passwdMd5 = MD5Util.md5(c.passwd);
			c.apiVersion = p.getProperty("apiVersion", "1.7.9.1");
			c.clientIp = p.getProperty("clientIp", "127.0.0.1");
			c.baseUrl = p.getProperty("baseUrl");
			// A missing value, or anything other than "true" ignoring case, gives false.
			c.proxy = Boolean.parseBoolean(p.getProperty("proxy"));
			c.proxyIp = p.getProperty("proxyIp");
			c.proxyPort = Integer.parseInt(p.getProperty("proxyPort", "0"));
			c.fileConnectTimeout = Integer.parseInt(p.getProperty("fileConnectTimeout", "20000"));
			c.fileReadTimeout = Integer.parseInt(p.getProperty("fileReadTimeout", "60000"));
			return c;
		} catch (IOException | RuntimeException e) {
			throw new FtpException("FTSE0001", e);
		}
	}

	/** 旧协议连接(当前服务地址) */
	public FtpConnector getConnector() throws FtpException {
		return new FtpConnector(serverIp, port, connectTimeout);
	}

	/**
	 * 系统的数据节点(新的可变列表); 节点表中没有该系统时为当前服务地址
	 */
	public List<Node> fetchDataNodeList(String sysName) {
		List<Node> nodes = nodeTable.get(sysName);
		if (nodes == null || nodes.isEmpty()) {
			Node node = new Node();
			node.setIp(serverIp);
			node.setFtpServPort(port);
			// With no entry or an empty list, the result is one node built from serverIp and port,
			// with a null name. Both branches return a new ArrayList, so callers can reorder or
			// remove entries without touching nodeTable.
			return new ArrayList<Node>(List.of(node));
		}
		return new ArrayList<Node>(nodes);
	}

	/**
	 * 用服务端下发的节点表(JSON)及映射表(JSON)更新配置, 空值不更新
	 */
	public void updateConfig(String nodesData, String serverNodelistVersion, String vsysmap) {
		// The version changes only together with the table, so empty nodesData keeps both the old
		// table and the old version. The map is updated independently of them.
		if (StringUtils.isNotEmpty(nodesData)) {
			this.nodeTable = JSON.parseObject(nodesData, new TypeReference<HashMap<String, List<Node>>>() {
			});
			this.nodelistVersion2 = serverNodelistVersion;
		}
		if (StringUtils.isNotEmpty(vsysmap)) {
			this.vsysmap = JSON.parseObject(vsysmap, new TypeReference<HashMap<String, String>>() {
			});
		}
	}

}
