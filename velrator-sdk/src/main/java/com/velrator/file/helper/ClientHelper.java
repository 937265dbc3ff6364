/*
 * Refreshes the client's node table by asking candidate servers one at a time until one answers:
 * first the configured server, then every node in the table. The config is rewritten before each
 * attempt, so it is the shared state between this loop and FtpNodeListGet.
 */
package com.velrator.file.helper;

import java.util.ArrayList;
import java.util.List;

import com.velrator.file.FtpClientConfig;
import com.velrator.file.FtpNodeListGet;
import com.velrator.file.common.model.Node;
import com.velrator.system.logging.LoggerManager;

/**
 * 客户端节点表维护
 */
public class ClientHelper {

	/**
	 * 向未尝试过的节点(当前服务地址及节点表中的节点)依次索取完整节点表, 第一个成功的结果写入配置;
	 * 配置的服务地址停在最后询问的节点上
	 */
	public static void forceUpdateDataNodeList(FtpClientConfig config, List<Node> triedNodes) {
		List<Node> nodes = new ArrayList<Node>();
		Node curr = new Node();
		curr.setIp(config.getServerIp());
		curr.setFtpServPort(config.getPort());
		nodes.add(curr);
		config.getNodeTable().values().forEach(nodes::addAll);

		// This is a copy, so the caller's list stays unchanged while the addresses asked here are
		// recorded. Duplicate addresses in the table are asked only once.
		List<Node> asked = new ArrayList<Node>(triedNodes);
		for (Node node : nodes) {
			if (NodeHelper4Api.contains(asked, node)) {
				continue;
			}
			asked.add(node);
			config.setServerIp(node.getIp());
			config.setPort(node.getFtpServPort());
			try {
				// 不带版本号, 服务端返回完整节点表
				FtpNodeListGet nodeListGet = new FtpNodeListGet(null, null, config);
				nodeListGet.doGet();
				nodeListGet.updateConfig();
				// On success the config keeps that node's address. If every attempt fails, nothing
				// is thrown and the config stays on the last node asked, or is unchanged when all
				// nodes were already tried.
				return;
			} catch (Exception e) {
				LoggerManager.nbsdkLogger.info("从节点{}:{}更新节点表失败", node.getIp(), node.getFtpServPort(), e);
			}
		}
	}

}
