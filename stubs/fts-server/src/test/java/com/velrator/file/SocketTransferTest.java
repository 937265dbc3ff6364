package com.velrator.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.velrator.file.common.error.FtpException;
import com.velrator.file.common.file.FtsFile;
import com.velrator.file.common.msg.FileMsgBean;
import com.velrator.file.common.scrt.ScrtUtil;
import com.velrator.file.common.utils.MD5Util;
import com.velrator.file.download.FtpGet;
import com.velrator.file.download.FtpGetDir;
import com.velrator.file.download.FtpGetStream;
import com.velrator.file.model.HttpModelInfo;
import com.velrator.file.model.HttpModelInfoStream;
import com.velrator.file.server.FtsServer;
import com.velrator.file.upload.FtpPut;
import com.velrator.file.upload.FtpPutDir;
import com.velrator.file.upload.FtpPutStream;
import com.velrator.file.utils.CheckParamUtil;

/**
 * The socket jobs against the file-server stand-in, started in-process on a free
 * port; the shared client settings (uid demo) only get that port.
 */
@Timeout(60)
class SocketTransferTest {

	@TempDir
	static Path tmp;

	static Path root;

	static FtsServer server;

	static FtpClientConfig config;

	@BeforeAll
	static void start() throws Exception {
		root = tmp.resolve("server");
		server = new FtsServer(0, root).start();
		config = FtpClientConfig.getInstance();
		config.setPort(server.getPort());
	}

	@AfterAll
	static void stop() throws IOException {
		server.close();
	}

	/** Half compressible, half random, a little over two of the stand-in's 64 KiB pieces. */
	static byte[] data(int n) {
		byte[] b = new byte[n];
		new Random(n).nextBytes(b);
		Arrays.fill(b, 0, n / 2, (byte) 'a');
		return b;
	}

	static Path local(String name, byte[] content) throws IOException {
		Path p = tmp.resolve("client").resolve(name);
		Files.createDirectories(p.getParent());
		return Files.write(p, content);
	}

	static byte[] stored(String remotePath) throws IOException {
		return Files.readAllBytes(root.resolve(remotePath.substring(1)));
	}

	@Test
	void putInEachModeStoresTheSource() throws Exception {
		byte[] data = data(150_000);
		Path src = local("f1.bin", data);
		// 0 plain, 1 DES, 2 gzip, 4 piece, 7 all three
		for (int mode : new int[] { 0, 1, 2, 4, 7 }) {
			String path = new FtpPut(src.toString(), "f1/m" + mode + ".bin", "fts001", mode, config, null).doPutFile();
			assertEquals("/demo/fts001/f1/m" + mode + ".bin", path);
			assertArrayEquals(data, stored(path));
		}
	}

	@Test
	void interruptedUploadResumesFromTheServersTempFile() throws Exception {
		byte[] data = data(150_000);
		Path src = local("f1-resume.bin", data);
		// forTest sleeps 2 s before each piece, so the 2 s timeout stops the upload after its first piece
		FtpPut.forTest = true;
		FtpPut.sleepSeconds = 2;
		try {
			FtpException e = assertThrows(FtpException.class,
					() -> new FtpPut(src.toString(), "f1/resumed.bin", "fts001", 3, config, null).doPutFile(2));
			assertEquals("FTSE3014", e.getCode());
		} finally {
			FtpPut.forTest = false;
		}
		FtpPut put = new FtpPut(src.toString(), "f1/resumed.bin", "fts001", 3, config, null);
		assertEquals("/demo/fts001/f1/resumed.bin", put.doPutFile());
		assertEquals(65536, put.getAuthRspDto().getRemoteFileSize());
		assertTrue(put.isResumeFlag());
		assertArrayEquals(data, stored("/demo/fts001/f1/resumed.bin"));
	}

	@Test
	void getInEachModeResumesAndMissingFileGivesFalse() throws Exception {
		byte[] data = data(150_000);
		Files.createDirectories(root.resolve("demo/fts001"));
		Files.write(root.resolve("demo/fts001/f2.bin"), data);
		for (int mode : new int[] { 0, 1, 2, 4, 7 }) {
			Path dst = tmp.resolve("client/f2/m" + mode + ".bin");
			assertTrue(new FtpGet("/demo/fts001/f2.bin", dst.toString(), "fts001", mode, config, null).doGetFile());
			assertArrayEquals(data, Files.readAllBytes(dst));
		}
		// An earlier run left 1000 bytes and its progress: resumed when they match the remote file,
		// downloaded again when they do not; the whole-file MD5 passes either way.
		for (int diff = 0; diff < 2; diff++) {
			byte[] part = Arrays.copyOf(data, 1000);
			part[0] += diff;
			Path dst = local("f2/resume" + diff + ".bin", part);
			Files.move(dst, Paths.get(dst + ".dcfstmp"));
			Files.writeString(Paths.get(dst + ".dcfscfg"), "position=1000\n");
			assertTrue(new FtpGet("f2.bin", dst.toString(), "fts001", 0, config, null).doGetFile());
			assertArrayEquals(data, Files.readAllBytes(dst));
		}
		Path none = tmp.resolve("client/none.bin");
		assertFalse(new FtpGet("/demo/fts001/none.bin", none.toString(), "fts001", 0, config, null).doGetFile());
		assertFalse(Files.exists(none));
	}

	@Test
	void ftsFileKeepsItsLockDigestsWhatItReadsAndChecksWhatItGot() throws Exception {
		byte[] data = data(1000);
		Path src = local("fts/src.bin", data);
		FtsFile reader = new FtsFile(src.toString());
		reader.openForRead(0);
		byte[] buf = new byte[data.length + 5];
		assertEquals(data.length, reader.read(buf, 5, data.length));
		assertEquals(MD5Util.md5(src.toFile()), reader.getFileMd5());
		reader.close();

		String dst = tmp.resolve("client/fts/dst.bin").toString();
		FtsFile writer = new FtsFile(dst);
		assertTrue(writer.lock());
		assertFalse(new FtsFile(dst).lock()); // held until unlock
		writer.unlock();
		writer.openForWrite(0);
		FileMsgBean piece = new FileMsgBean();
		piece.setFileCont(data);
		piece.setContLen(data.length);
		writer.write(piece);
		writer.saveFileProperties(true);
		assertTrue(Files.readString(Paths.get(dst + ".dcfscfg")).contains("position=1000"));
		assertThrows(FtpException.class, () -> writer.checkMd5(MD5Util.md5("other")));
	}

	@Test
	void bytesUpAndDownAndMissingFileGivesFalse() throws Exception {
		byte[] data = data(150_000);
		assertEquals("/demo/fts001/f4.bin", new FtpPutStream(data, "f4.bin", "fts001", true, true, config, null).doPutFile());
		assertArrayEquals(data, stored("/demo/fts001/f4.bin"));
		FtpGetStream get = new FtpGetStream("/demo/fts001/f4.bin", "fts001", true, true, config);
		assertTrue(get.doGetFile());
		assertArrayEquals(data, get.getFileBytes());
		assertFalse(new FtpGetStream("/demo/fts001/none.bin", "fts001", false, false, config).doGetFile());
	}

	@Test
	void folderUpListedAndDown() throws Exception {
		byte[] a = data(70_000);
		byte[] b = "b".getBytes(StandardCharsets.UTF_8);
		local("f5/a.bin", a);
		local("f5/sub/b.txt", b);
		new FtpPutDir(tmp.resolve("client/f5").toString(), "f5", "fts001", true, 3, config).doPutFileDir();
		assertArrayEquals(a, stored("/demo/fts001/f5/a.bin"));
		assertArrayEquals(b, stored("/demo/fts001/f5/sub/b.txt"));

		Path out = tmp.resolve("client/f5-out");
		FtpGetDir getDir = new FtpGetDir("/demo/fts001/f5", out.toString(), "fts001", true, 0, config);
		assertEquals(List.of("/demo/fts001/f5/a.bin", "/demo/fts001/f5/sub/b.txt"), getDir.doGetFlieList());
		assertTrue(getDir.doGetFileDir());
		assertArrayEquals(a, Files.readAllBytes(out.resolve("a.bin")));
		assertArrayEquals(b, Files.readAllBytes(out.resolve("sub/b.txt")));
		// without sub folders only the top level is listed
		assertEquals(List.of("/demo/fts001/f5/a.bin"), new FtpGetDir("/demo/fts001/f5", out.toString(), "fts001", false, 0, config).doGetFlieList());

		// the settings given are used for each file, not the shared ones; a refused login reaches the caller
		FtpClientConfig own = CheckParamUtil.deepClone(config);
		config.setPasswdMd5(MD5Util.md5("wrong"));
		try {
			new FtpPutDir(tmp.resolve("client/f5").toString(), "f5own", "fts001", true, 0, own).doPutFileDir();
			assertArrayEquals(b, stored("/demo/fts001/f5own/sub/b.txt"));
			assertTrue(new FtpGetDir("/demo/fts001/f5own", tmp.resolve("client/f5own").toString(), "fts001", true, 0, own).doGetFileDir());
			assertArrayEquals(a, Files.readAllBytes(tmp.resolve("client/f5own/a.bin")));
			FtpException e = assertThrows(FtpException.class, () -> new FtpPutDir(tmp.resolve("client/f5").toString(), "f5x", "fts001", true, 0, config).doPutFileDir());
			assertEquals("FTSE2001", e.getCode());
			FtpGetDir refused = new FtpGetDir("/demo/fts001/f5", out.toString(), "fts001", true, 0, config);
			assertEquals("FTSE2001", assertThrows(FtpException.class, refused::doGetFlieList).getCode());
			assertFalse(refused.doGetFileDir());
		} finally {
			config.setPasswdMd5(own.getPasswdMd5());
		}
	}

	@Test
	void mainTestPutsStreamTxtAndReadsItBack() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			MainTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTGGGGGGGGGGGGGGGGGGGGGGGGGG";
		assertEquals(List.of("/demo/fts001/stream.txt", text), buf.toString(StandardCharsets.UTF_8).lines().toList());
		assertEquals(text, new String(stored("/demo/fts001/stream.txt"), StandardCharsets.UTF_8));
	}

	@Test
	void httpModelHelpersAndAWrongPasswordRefused() throws Exception {
		HttpModelInfo info = new HttpModelInfo("a.txt", " ", "fts001");
		assertFalse(CheckParamUtil.checkHttpModelParam(info));
		assertFalse(CheckParamUtil.checkHttpModelParam(info, new String[] { "remoteFileName" }));
		assertTrue(CheckParamUtil.checkHttpModelParam(info, new String[] { "localFileName", "tranCode" }));
		info.setRemoteFileName("b.txt");
		assertTrue(CheckParamUtil.checkHttpModelParam(info));

		// a copy of the settings with an encrypted password works like the original
		FtpClientConfig copy = CheckParamUtil.configDtoHandler(CheckParamUtil.deepClone(config),
				new HttpModelInfoStream(null, 0, "demo", "${3DES}" + ScrtUtil.encryptEsb("demo1234")));
		assertEquals("demo1234", copy.getPasswd());
		assertEquals(MD5Util.md5("demo1234"), copy.getPasswdMd5());
		assertEquals(server.getPort(), copy.getPort());
		byte[] data = "f10".getBytes(StandardCharsets.UTF_8);
		assertEquals("/demo/fts001/f10.txt", new FtpPutStream(data, "f10.txt", "fts001", copy, null).doPutFile());

		CheckParamUtil.configDtoHandler(copy, new HttpModelInfoStream(null, 0, null, "wrong"));
		assertEquals("demo1234", config.getPasswd());
		FtpException e = assertThrows(FtpException.class, () -> new FtpPutStream(data, "f10.txt", "fts001", copy, null).doPutFile());
		assertEquals("FTSE2001", e.getCode());
	}

}
