/*
 * Compares nodes by port and ip, and searches a list using that comparison.
 */
package com.velrator.file.helper;

import java.util.List;

import com.velrator.file.common.model.Node;

/**
 * 节点比较: 按地址(ip+端口), 不看名称
 */
public class NodeHelper4Api {

	public static boolean contains(List<Node> nodes, Node node) {
		for (Node n : nodes) {
			if (equals(n, node)) {
				return true;
			}
		}
		return false;
	}

	public static boolean equals(Node a, Node b) {
		if (a == null || b == null) {
			// Two nulls are equal; a null and a node are not.
			return a == b;
		}
		// A node with a null ip never equals anything, not even a node with the same port and a
		// null ip.
		return a.getFtpServPort() == b.getFtpServPort() && a.getIp() != null && a.getIp().equals(b.getIp());
	}

}
