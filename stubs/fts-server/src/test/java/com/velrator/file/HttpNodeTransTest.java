package com.velrator.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import com.velrator.file.common.dto.BaseDto;
import com.velrator.file.common.dto.FileUploadDataReqDto;
import com.velrator.file.common.error.FtpException;
import com.velrator.file.common.helper.DtoStreamChunkHelper;
import com.velrator.file.common.model.Node;
import com.velrator.file.common.utils.MD5Util;
import com.velrator.file.download.FtpGet;
import com.velrator.file.helper.SysNameHelper;
import com.velrator.file.report.FtpPutReport;
import com.velrator.file.server.FtsServer;
import com.velrator.file.upload.FtpPut;
import com.velrator.file.upload.FtpPutStream;
import com.velrator.file.utils.CheckParamUtil;

/**
 * HTTP transfer (and resume of a stream upload), several nodes and transfer requests against the file-server stand-in.
 * Two stand-in nodes share the node table {SYS:[node1, node2]} (version 2, VSYS -> SYS); node1 is
 * stopped (down), node2 serves sockets, HTTP and the old message protocol. The settings file is
 * pointed to by velrator.ftp.config (this class runs in its own JVM), its baseUrl is a relay to node2's HTTP
 * port that keeps the header names and request frames it passes on.
 */
@Timeout(60)
class HttpNodeTransTest {

	static {
		// FtpTrans.doTrans logs the stored path at debug
		System.setProperty("org.slf4j.simpleLogger.log.com.velrator.nbsdk", "debug");
	}

	@TempDir
	static Path tmp;

	static FtsServer node2;

	static int port1;

	static FtpClientConfig config;

	static HttpServer relay;

	static List<String> headerNames = new CopyOnWriteArrayList<>();

	static List<BaseDto> requests = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		FtsServer node1 = new FtsServer(0, tmp.resolve("node1")).start();
		port1 = node1.getPort();
		node1.close();
		node2 = new FtsServer(0, tmp.resolve("node2")).start().startHttp(0).startMsg(0);
		node2.nodes("{\"nodes\":{\"SYS\":[" + node("n1", port1) + "," + node("n2", node2.getPort())
				+ "]},\"version\":\"2\",\"vsysmap\":{\"VSYS\":\"SYS\"}}");
		relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		relay.createContext("/", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			ex.getRequestHeaders().keySet().forEach(name -> headerNames.add(name.toLowerCase()));
			requests.add(DtoStreamChunkHelper.readDto(new ByteArrayInputStream(body)));
			HttpURLConnection node = (HttpURLConnection) new URL("http://127.0.0.1:" + node2.getHttpPort() + ex.getRequestURI()).openConnection();
			node.setDoOutput(true);
			node.setRequestProperty("nano", ex.getRequestHeaders().getFirst("nano"));
			node.setRequestProperty("seq", ex.getRequestHeaders().getFirst("seq"));
			node.getOutputStream().write(body);
			byte[] answer = node.getInputStream().readAllBytes();
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		relay.start();
		Path props = Files.writeString(tmp.resolve("ftpclient.properties"), "serverIp=127.0.0.1\nport=" + node2.getPort()
				+ "\nuid=demo\npasswd=demo1234\nbaseUrl=http://127.0.0.1:" + relay.getAddress().getPort() + "\n");
		System.setProperty("velrator.ftp.config", props.toString());
		config = FtpClientConfig.getInstance();
	}

	@AfterAll
	static void stop() throws IOException {
		relay.stop(0);
		node2.close();
	}

	static String node(String name, int port) {
		return "{\"name\":\"" + name + "\",\"ip\":\"127.0.0.1\",\"ftpServPort\":" + port + "}";
	}

	static Path local(String name, byte[] content) throws IOException {
		Path p = tmp.resolve("client").resolve(name);
		Files.createDirectories(p.getParent());
		return Files.write(p, content);
	}

	static byte[] stored(String remotePath) throws IOException {
		return Files.readAllBytes(tmp.resolve("node2").resolve(remotePath.substring(1)));
	}

	static List<Integer> ports(List<Node> nodes) {
		return nodes.stream().map(Node::getFtpServPort).toList();
	}

	@Test
	void httpPutAndGetPlainAndSm4() throws Exception {
		byte[] data = SocketTransferTest.data(150_000);
		Path src = local("f3.bin", data);
		// 0 plain, 7 SM4 + gzip + piece (the download's writer thread decrypts SM4 too)
		for (int mode : new int[] { 0, 7 }) {
			String path = new FtpPut(src.toString(), "f3/m" + mode + ".bin", "fts001", mode, config, null).doPostFileByHttp(System.nanoTime());
			assertEquals("/demo/fts001/f3/m" + mode + ".bin", path);
			assertArrayEquals(data, stored(path));
			Path dst = tmp.resolve("client/f3/get" + mode + ".bin");
			assertTrue(new FtpGet(path, dst.toString(), "fts001", mode, config, null).doGetFileByHttp(System.nanoTime(), 0));
			assertArrayEquals(data, Files.readAllBytes(dst));
		}
		// the Https entry points post to the settings' base URL (http here); 1 = SM4 without piece mode
		String path = new FtpPut(src.toString(), "f3/https.bin", "fts001", 1, config, null).doPostFileByHttps(System.nanoTime());
		assertArrayEquals(data, stored(path));
		Path dst = tmp.resolve("client/f3/https.bin");
		assertTrue(new FtpGet(path, dst.toString(), "fts001", 1, config, null).doGetFileByHttps(System.nanoTime(), 0));
		assertArrayEquals(data, Files.readAllBytes(dst));
		// bytes over HTTP are encrypted with SM4 too, through the overload that takes the protocol
		long nano = System.nanoTime();
		FtpPutStream stream = new FtpPutStream(data, "f3/stream.bin", "fts001", true, true, config, null);
		assertEquals("/demo/fts001/f3/stream.bin", stream.doPostFileByHttp(nano, "http"));
		assertEquals(nano, stream.getAuthRspDto().getNano());
		assertArrayEquals(data, stored("/demo/fts001/f3/stream.bin"));
		FtpPut put = new FtpPut(src.toString(), "f3/nano.bin", "fts001", 0, config, null);
		assertEquals("/demo/fts001/f3/nano.bin", put.doPostFileByHttp(nano, "http"));
		assertEquals(nano, put.getAuthRspDto().getNano());
		// no request carries the password hash; every encrypted upload piece says it is SM4
		assertFalse(headerNames.contains("curruserpwdmd5"));
		List<FileUploadDataReqDto> encrypted = requests.stream().filter(FileUploadDataReqDto.class::isInstance)
				.map(FileUploadDataReqDto.class::cast).filter(FileUploadDataReqDto::isScrt).toList();
		assertTrue(encrypted.size() > 0);
		assertTrue(encrypted.stream().allMatch(r -> "SM4".equals(r.getEncryptionMode())));

		FtpException e = assertThrows(FtpException.class, () -> new FtpGet("/demo/fts001/none.bin",
				tmp.resolve("client/f3/none.bin").toString(), "fts001", 0, config, null).doGetFileByHttp(System.nanoTime(), 0));
		assertEquals("FTSE0502", e.getCode());
	}

	@Test
	void httpStreamUploadResumesFromTheServersTempFile() throws Throwable {
		byte[] data = SocketTransferTest.data(150_000);
		// an interrupted upload left its first 65536 bytes in the stand-in's temp file for that target
		Path root = tmp.resolve("node2").toAbsolutePath().normalize();
		Path part = root.resolve(".tmp").resolve(MD5Util.md5(root.resolve("demo/fts001/f4/resumed.bin").toString()));
		Files.createDirectories(part.getParent());
		Files.write(part, Arrays.copyOf(data, 65536));
		String log = stderr(() -> assertEquals("/demo/fts001/f4/resumed.bin",
				new FtpPutStream(data, "f4/resumed.bin", "fts001", true, true, config, null).doPostFileByHttp(System.nanoTime())));
		assertTrue(log.contains("断点续传开始位置：65536"), log);
		assertArrayEquals(data, stored("/demo/fts001/f4/resumed.bin"));
	}

	@Test
	void nodeListThenPutAndGetSkipTheDownNode() throws Exception {
		FtpClientConfig c = CheckParamUtil.deepClone(config);
		FtpNodeListGet nodeListGet = new FtpNodeListGet("SYS", c);
		assertTrue(nodeListGet.doGet());
		nodeListGet.updateConfig();
		assertEquals("2", c.getNodelistVersion2());
		assertEquals(List.of(port1, node2.getPort()), ports(c.fetchDataNodeList("SYS")));
		assertEquals("SYS", SysNameHelper.map(c, "VSYS"));
		// asked again with the same version, no table comes and the one held is kept
		nodeListGet = new FtpNodeListGet("SYS", c);
		nodeListGet.doGet();
		nodeListGet.updateConfig();
		assertNull(nodeListGet.getListRspDto().getNodesData());
		assertEquals(2, c.fetchDataNodeList("SYS").size());

		byte[] data = SocketTransferTest.data(70_000);
		Path src = local("f6.bin", data);
		MultiFtpPut put = new MultiFtpPut("VSYS", src.toString(), "f6.bin", "fts001", true, c);
		assertEquals("/demo/fts001/f6.bin", put.doPutFile());
		assertEquals(List.of(false, true), put.getReportList().stream().map(FtpPutReport::isSussConnect).toList());
		assertArrayEquals(data, stored("/demo/fts001/f6.bin"));

		Path dst = tmp.resolve("client/f6-get.bin");
		assertTrue(new MultiFtpGet("VSYS", "/demo/fts001/f6.bin", dst.toString(), "fts001", true, c).doGetFile());
		assertArrayEquals(data, Files.readAllBytes(dst));
	}

	@Test
	void noNodeReachableRefreshesTheTableFromAnotherNode() throws Exception {
		byte[] data = "f6r".getBytes(StandardCharsets.UTF_8);
		Files.createDirectories(tmp.resolve("node2/demo/fts001"));
		Files.write(tmp.resolve("node2/demo/fts001/f6r.txt"), data);
		// a stale table: SYS only on the down node, node2 listed under another system
		FtpClientConfig c = CheckParamUtil.deepClone(config);
		c.updateConfig("{\"SYS\":[" + node("n1", port1) + "],\"OTHER\":[" + node("n2", node2.getPort()) + "]}", "1", null);
		Path dst = tmp.resolve("client/f6r.txt");
		assertTrue(new MultiFtpGet("SYS", "/demo/fts001/f6r.txt", dst.toString(), "fts001", false, c).doGetFile());
		assertTrue(c.isDoneUpdateNodeInfoByOther());
		assertEquals("2", c.getNodelistVersion2());
		assertArrayEquals(data, Files.readAllBytes(dst));
	}

	@Test
	void aRefusedLoginIsThrownByTheWalkAndTheMountNode() throws Exception {
		FtpClientConfig c = CheckParamUtil.deepClone(config);
		c.updateConfig("{\"SYS\":[" + node("n1", port1) + "," + node("n2", node2.getPort()) + "]}", "2", null);
		c.setPasswdMd5(MD5Util.md5("wrong"));
		String dst = tmp.resolve("client/f6-refused.bin").toString();
		MultiFtpGet walk = new MultiFtpGet("SYS", "/demo/fts001/f6.bin", dst, "fts001", false, c);
		assertEquals("FTSE2001", assertThrows(FtpException.class, walk::doGetFile).getCode());
		MultiFtpGet mount = new MultiFtpGet("SYS", "/demo/fts001/f6.bin", dst, "fts001", false, c);
		mount.setMountNodeName("n2");
		assertEquals("FTSE2001", assertThrows(FtpException.class, mount::doGetFile).getCode());
	}

	@Test
	void transferRequestsAnswerTheStoredPathOrAnErrorCode() throws Throwable {
		Files.createDirectories(tmp.resolve("node2/demo/fts001"));
		Files.writeString(tmp.resolve("node2/demo/fts001/f7.txt"), "f7");
		// FtpTrans (DTO handshake) logs the stored path; a refused transfer or a down node throws
		String log = stderr(() -> new FtpTrans("/local/f7.txt", "f7.txt", "fts001", 0).doTrans());
		assertTrue(log.contains("文件传输成功，文件路径：/demo/fts001/f7.txt"), log);
		FtpException e = assertThrows(FtpException.class, () -> new FtpTrans("/local/none.txt", "none.txt", "fts001", 0).doTrans());
		assertEquals("FTSE0502", e.getCode());
		config.setPort(port1);
		try {
			assertThrows(IOException.class, () -> new FtpTrans("/local/f7.txt", "f7.txt", "fts001", 0).doTrans());
		} finally {
			config.setPort(node2.getPort());
		}

		// FtpTransbyNode: FileMsgBean 601 over FtpConnector to the old-protocol port
		FtpClientConfig c = CheckParamUtil.deepClone(config);
		c.setPort(node2.getMsgPort());
		assertEquals("/demo/fts001/f7.txt", new FtpTransbyNode("/local/f7.txt", "f7.txt", "fts001", 0, c, "0", "1").doReqest());
		e = assertThrows(FtpException.class,
				() -> new FtpTransbyNode("/local/none.txt", "none.txt", "fts001", 0, c, "0", "1").doReqest());
		assertEquals("FTSE0502", e.getCode());
		c.setPasswdMd5(MD5Util.md5("wrong"));
		e = assertThrows(FtpException.class, () -> new FtpTransbyNode("/local/f7.txt", "f7.txt", "fts001", 0, c, "0", "1").doReqest());
		assertEquals("FTSE2001", e.getCode());
	}

	static String stderr(Executable run) throws Throwable {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			run.execute();
		} finally {
			System.setErr(err);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}

}
