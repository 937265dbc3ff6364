package com.velrator.file.server;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.velrator.file.common.dto.BaseDto;
import com.velrator.file.common.dto.InitDto;
import com.velrator.file.common.helper.DtoStreamChunkHelper;
import com.velrator.file.common.utils.MD5Util;

/**
 * 替身: 文件传输服务端(socket), 真实服务端在此无法获得; 供 com.velrator.file 客户端在本机(127.0.0.1)联调和测试.
 * 与真实服务端一样使用 com.velrator.file.common.* 的DTO帧、密码、密钥、压缩及MD5.
 * 文件存于启动时给定的根目录下: 上传存为 /{uid}/{tranCode}/{远程文件名}, 未完成的上传留在 .tmp 下以便续传.
 * 用户及分片设置取自 classpath 的 fts-server.properties.
 * 每个连接先发 InitDto, 之后每个请求帧由 FtsSession.handle 作答(与传输方式无关).
 * 用法: java com.velrator.file.server.FtsServer {端口} {根目录}
 */
public class FtsServer implements Closeable {

	private static final Logger log = LoggerFactory.getLogger(FtsServer.class);

	private static final SecureRandom RANDOM = new SecureRandom();

	/** 文件根目录 */
	final Path root;

	/** uid -> 密码MD5 */
	final Map<String, String> users = new HashMap<String, String>();

	final int pieceNum;

	final int sleepTime;

	private final ServerSocket serverSocket;

	public FtsServer(int port, Path root) throws IOException {
		this.root = root.toAbsolutePath().normalize();
		Properties p = new Properties();
		try (InputStream in = FtsServer.class.getResourceAsStream("/fts-server.properties")) {
			p.load(in);
		}
		for (String k : p.stringPropertyNames()) {
			if (k.startsWith("user.")) {
				users.put(k.substring(5), MD5Util.md5(p.getProperty(k)));
			}
		}
		pieceNum = Integer.parseInt(p.getProperty("pieceNum"));
		sleepTime = Integer.parseInt(p.getProperty("sleepTime"));
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		FtsServer server = new FtsServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("fts-server 127.0.0.1:" + server.getPort() + " root " + server.root);
		server.accept();
	}

	/** 在后台线程接受连接 */
	public FtsServer start() {
		Thread t = new Thread(this::accept, "fts-server");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket s = serverSocket.accept();
				Thread t = new Thread(() -> serve(s), "fts-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				log.debug("accept结束", e);
			}
		}
	}

	/** 一个连接: 先发 InitDto{nano, seq}, 之后每个请求帧一个应答帧(handle 返回 null 时不应答) */
	private void serve(Socket s) {
		FtsSession session = new FtsSession(this, System.nanoTime(), String.valueOf(RANDOM.nextLong() & Long.MAX_VALUE));
		try (Socket c = s; InputStream in = new BufferedInputStream(c.getInputStream()); OutputStream out = c.getOutputStream()) {
			InitDto init = new InitDto();
			init.setNano(session.nano);
			init.setSeq(session.seq);
			DtoStreamChunkHelper.writeAndFlushDto(out, init);
			while (true) {
				BaseDto rsp;
				try {
					rsp = session.handle(DtoStreamChunkHelper.readDto(in));
				} catch (RuntimeException e) {
					// 报文头无法解析或类型不明
					rsp = session.error("FTSE0004", e.toString());
				}
				if (rsp != null) {
					DtoStreamChunkHelper.writeAndFlushDto(out, rsp);
				}
			}
		} catch (EOFException | SocketException e) {
			log.debug("nano:{}#连接关闭", session.nano);
		} catch (IOException e) {
			log.warn("nano:{}#连接异常", session.nano, e);
		}
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

}
