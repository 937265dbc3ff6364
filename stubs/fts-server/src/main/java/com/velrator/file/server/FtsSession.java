package com.velrator.file.server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velrator.file.common.compress.CompressFactory;
import com.velrator.file.common.cons.Constants;
import com.velrator.file.common.dto.BaseDto;
import com.velrator.file.common.dto.ExceptionDto;
import com.velrator.file.common.dto.FileDownloadAuthReqDto;
import com.velrator.file.common.dto.FileDownloadAuthRspDto;
import com.velrator.file.common.dto.FileDownloadDataReqDto;
import com.velrator.file.common.dto.FileDownloadDataRspDto;
import com.velrator.file.common.dto.FileListAuthReqDto;
import com.velrator.file.common.dto.FileListAuthRspDto;
import com.velrator.file.common.dto.FileListReqDto;
import com.velrator.file.common.dto.FileListRspDto;
import com.velrator.file.common.dto.FileTransAuthReqDto;
import com.velrator.file.common.dto.FileTransAuthRspDto;
import com.velrator.file.common.dto.FileUploadAuthReqDto;
import com.velrator.file.common.dto.FileUploadAuthRspDto;
import com.velrator.file.common.dto.FileUploadDataReqDto;
import com.velrator.file.common.dto.FileUploadDataRspDto;
import com.velrator.file.common.dto.NodeListReqDto;
import com.velrator.file.common.dto.NodeListRspDto;
import com.velrator.file.common.error.FtpException;
import com.velrator.file.common.helper.FileMd5Helper;
import com.velrator.file.common.helper.PasswordHelper;
import com.velrator.file.common.msg.FileMsgBean;
import com.velrator.file.common.scrt.Des;
import com.velrator.file.common.scrt.Md5Alg;
import com.velrator.file.common.utils.MD5Util;
import com.velrator.file.helper.DesKeyHelper;
import com.velrator.sdk.gm.gmnew.SM4Utils;

/**
 * 替身文件服务端(见 FtsServer)的一个会话: 按请求DTO的类型作答, 不涉及传输方式; 旧协议报文(FileMsgBean)见 handle(byte[]).
 * 状态: 认证后的用户、其密码MD5及交易码; 进行中的上传(临时文件、目标文件)或下载文件.
 * 内容处理与客户端相反: 上传 解密 -> 解压 -> 写入; 下载 读取 -> 压缩(变短才用) -> 加密.
 * 加密方式取自请求的 encryptionMode: SM4 时用 SM4, 未送时用 DES.
 */
class FtsSession {

	final FtsServer server;

	final long nano;

	/** 混入认证密码及内容密钥的随机种子; 旧协议没有(null), 其密码即密码MD5 */
	final String seq;

	private String uid;

	private String passwdMd5;

	private String tranCode;

	/** 上传临时文件 */
	private Path tmp;

	/** 上传目标或下载文件 */
	private Path file;

	FtsSession(FtsServer server, long nano, String seq) {
		this.server = server;
		this.nano = nano;
		this.seq = seq;
	}

	/** 一个请求的应答, null 表示该请求不需应答(下载完成后的报告帧) */
	BaseDto handle(BaseDto req) {
		try {
			if (req instanceof FileUploadAuthReqDto r) {
				return uploadAuth(r);
			} else if (req instanceof FileUploadDataReqDto r) {
				return uploadData(r);
			} else if (req instanceof FileDownloadAuthReqDto r) {
				return downloadAuth(r);
			} else if (req instanceof FileDownloadDataReqDto r) {
				return r.isEnd() ? null : downloadData(r);
			} else if (req instanceof FileListAuthReqDto r) {
				login(r.getUid(), r.getPasswd(), r.getTranCode());
				FileListAuthRspDto rsp = new FileListAuthRspDto();
				rsp.setAuth(true);
				return reply(rsp);
			} else if (req instanceof FileListReqDto r) {
				return list(r);
			} else if (req instanceof FileTransAuthReqDto r) {
				return trans(r);
			} else if (req instanceof NodeListReqDto r) {
				return nodeList(r);
			}
			throw new FtpException("FTSE0004", nano, "不支持的报文: " + req.getClass().getSimpleName());
		} catch (FtpException e) {
			return error(e.getCode(), e.getMessage());
		} catch (Exception e) {
			return error("FTSE0002", e.toString());
		}
	}

	ExceptionDto error(String errCode, String errMsg) {
		ExceptionDto dto = new ExceptionDto();
		dto.setErrCode(errCode);
		dto.setErrMsg(errMsg);
		return reply(dto);
	}

	private <T extends BaseDto> T reply(T rsp) {
		rsp.setNano(nano);
		return rsp;
	}

	/** 认证: 密码须为 PasswordHelper.convert(用户密码MD5, seq), 旧协议为用户密码MD5 */
	private void login(String uid, String passwd, String tranCode) throws FtpException {
		String md5 = server.users.get(uid);
		if (md5 == null || !(seq == null ? md5 : PasswordHelper.convert(md5, seq)).equals(passwd)) {
			throw new FtpException("FTSE2001", nano, "用户名或密码错误: " + uid);
		}
		this.uid = uid;
		this.passwdMd5 = md5;
		this.tranCode = tranCode;
	}

	/** 远程名: 以 / 开头为根目录下的路径, 否则在 /{uid}/{tranCode}/ 下(无 tranCode 时在 /{uid}/ 下); 只能在该用户目录内 */
	private Path resolve(String name) throws FtpException {
		Path home = server.root.resolve(uid);
		Path p = (name.startsWith("/") ? server.root.resolve(name.substring(1))
				: home.resolve(StringUtils.defaultString(tranCode)).resolve(name)).normalize();
		if (!p.startsWith(home)) {
			throw new FtpException("FTSE2002", nano, "无权访问: " + name);
		}
		return p;
	}

	private FileUploadAuthRspDto uploadAuth(FileUploadAuthReqDto r) throws Exception {
		login(r.getUid(), r.getPasswd(), r.getTranCode());
		file = resolve(StringUtils.removeStart(r.getFileName(), "/"));
		// 同一目标文件的临时文件固定, 断开后重新上传时从它续传
		tmp = server.root.resolve(".tmp").resolve(MD5Util.md5(file.toString()));
		long size = Files.exists(tmp) ? Files.size(tmp) : 0;
		FileUploadAuthRspDto rsp = new FileUploadAuthRspDto();
		rsp.setAuth(true);
		rsp.setPieceNum(server.pieceNum);
		rsp.setSleepTime(server.sleepTime);
		rsp.setRemoteFileSize(size);
		rsp.setTmpFileMd5(size > 0 ? md5(tmp, size) : "");
		rsp.setTmpFileName(tmp.getFileName().toString());
		return reply(rsp);
	}

	private FileUploadDataRspDto uploadData(FileUploadDataReqDto r) throws Exception {
		if (tmp == null) {
			throw new FtpException("FTSE0004", nano, "上传未认证");
		}
		byte[] cont = r.getFileCont();
		if (cont != null && cont.length > 0) {
			if (r.isScrt()) {
				cont = crypt(false, r.getEncryptionMode(), cont);
			}
			if (r.getCompressMode() != null) {
				cont = CompressFactory.decompress(cont, r.getCompressMode());
			}
		}
		Files.createDirectories(tmp.getParent());
		try (RandomAccessFile raf = new RandomAccessFile(tmp.toFile(), "rw")) {
			// 从客户端给出的位置写, 其后的旧内容(放弃续传时)截掉
			raf.setLength(r.getPosition());
			raf.seek(r.getPosition());
			if (cont != null) {
				raf.write(cont);
			}
		}
		FileUploadDataRspDto rsp = new FileUploadDataRspDto();
		rsp.setPieceNum(server.pieceNum);
		rsp.setSleepTime(server.sleepTime);
		if (r.isLastChunk()) {
			if (!md5(tmp, Files.size(tmp)).equals(r.getMd5())) {
				Files.delete(tmp);
				throw new FtpException("FTSE0508", nano, "文件内容MD5校验失败");
			}
			Files.createDirectories(file.getParent());
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
			tmp = null;
			rsp.setFilePath(remotePath(file));
			rsp.setLastChunk(true);
			rsp.setEnd(true);
		}
		return reply(rsp);
	}

	private FileDownloadAuthRspDto downloadAuth(FileDownloadAuthReqDto r) throws Exception {
		login(r.getUid(), r.getPasswd(), r.getTranCode());
		file = resolve(r.getFileName());
		FileDownloadAuthRspDto rsp = new FileDownloadAuthRspDto();
		rsp.setAuth(true);
		rsp.setPieceNum(server.pieceNum);
		rsp.setSleepTime(server.sleepTime);
		rsp.setFileExists(Files.isRegularFile(file));
		if (rsp.isFileExists()) {
			rsp.setFileSize(Files.size(file));
			rsp.setFileVersion(Files.getLastModifiedTime(file).toMillis());
			// 客户端已有的前 propPosition 字节的MD5, 一致时续传
			if (r.getPropPosition() > 0 && r.getPropPosition() <= rsp.getFileSize()) {
				rsp.setTmpMd5(md5(file, r.getPropPosition()));
			}
		}
		return reply(rsp);
	}

	private FileDownloadDataRspDto downloadData(FileDownloadDataReqDto r) throws Exception {
		if (file == null || !Files.isRegularFile(file)) {
			throw new FtpException("FTSE0502", nano, "远程文件不存在");
		}
		int n = r.getPieceNum() > 0 ? Math.min(r.getPieceNum(), server.pieceNum) : server.pieceNum;
		byte[] buf;
		long size;
		try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
			size = raf.length();
			buf = new byte[(int) Math.max(0, Math.min(n, size - r.getPosition()))];
			raf.seek(r.getPosition());
			raf.readFully(buf);
		}
		FileDownloadDataRspDto rsp = new FileDownloadDataRspDto();
		rsp.setPieceNum(server.pieceNum);
		rsp.setSleepTime(server.sleepTime);
		rsp.setReadLen(buf.length);
		byte[] cont = buf;
		if (r.getCompressMode() != null && cont.length > 0) {
			byte[] dest = CompressFactory.compress(cont, r.getCompressMode());
			if (dest.length < cont.length) {
				cont = dest;
				rsp.setCompressMode(r.getCompressMode());
			}
		}
		if (r.isScrt() && cont.length > 0) {
			cont = crypt(true, r.getEncryptionMode(), cont);
			rsp.setScrt(true);
		}
		rsp.setFileCont(cont);
		rsp.setContLen(cont.length);
		if (r.getPosition() + buf.length >= size) {
			rsp.setMd5(md5(file, size));
			rsp.setLastChunk(true);
			rsp.setEnd(true);
		}
		return reply(rsp);
	}

	/** 目录下的文件, 各为 请求目录 + "/" + 相对路径 */
	private FileListRspDto list(FileListReqDto r) throws Exception {
		if (uid == null) {
			throw new FtpException("FTSE0004", nano, "列表未认证");
		}
		Path dir = resolve(r.getRemoreFileDir());
		List<String> names = new ArrayList<String>();
		if (Files.isDirectory(dir)) {
			try (Stream<Path> s = r.isSubFlag() ? Files.walk(dir) : Files.list(dir)) {
				s.filter(Files::isRegularFile).sorted().limit(r.getMaxFileNum())
						.forEach(p -> names.add(r.getRemoreFileDir() + "/" + slashed(dir.relativize(p))));
			}
		}
		FileListRspDto rsp = new FileListRspDto();
		rsp.setFileList(JSON.toJSONString(names));
		return reply(rsp);
	}

	/** 转发请求: 文件须已在该用户目录下, 答复其存放路径; 文件不存在时答复错误码 */
	private FileTransAuthRspDto trans(FileTransAuthReqDto r) throws FtpException {
		login(r.getUid(), r.getPasswd(), r.getTranCode());
		FileTransAuthRspDto rsp = new FileTransAuthRspDto();
		rsp.setAuth(true);
		try {
			rsp.setFileSavePath(stored(r.getFileName()));
		} catch (FtpException e) {
			rsp.setErrCode(e.getCode());
			rsp.setErrMsg(e.getMessage());
		}
		return reply(rsp);
	}

	/**
	 * 旧协议报文(FileMsgBean 报文头的JSON), 只支持 601 转发请求: 同 trans, 密码为密码MD5;
	 * 应答只含 nano、errCode("000000" 为成功)及成功时的 fileName
	 */
	JSONObject handle(byte[] head) {
		JSONObject rsp = new JSONObject();
		rsp.put("nano", nano);
		try {
			FileMsgBean b = JSON.parseObject(head, FileMsgBean.class);
			if (!"601".equals(b.getFileMsgFlag())) {
				throw new FtpException("FTSE0004", nano, "不支持的报文: " + b.getFileMsgFlag());
			}
			login(b.getUid(), b.getPasswd(), b.getTranCode());
			rsp.put("fileName", stored(b.getFileName()));
			rsp.put("errCode", "000000");
		} catch (FtpException e) {
			rsp.put("errCode", e.getCode());
		} catch (RuntimeException e) {
			rsp.put("errCode", "FTSE0004");
		}
		return rsp;
	}

	/** 节点表: 客户端版本与本节点的不同时下发全表及映射表, 相同时 nodesData 为空(客户端保留原表) */
	private NodeListRspDto nodeList(NodeListReqDto r) throws FtpException {
		login(r.getUid(), r.getPasswd(), null);
		NodeListRspDto rsp = new NodeListRspDto();
		rsp.setAuth(true);
		rsp.setServerNodelistVersion(server.nodelistVersion);
		if (!StringUtils.equals(r.getClientNodelistVersion(), server.nodelistVersion)) {
			rsp.setNodesData(server.nodesData);
			rsp.setVsysmap(server.vsysmap);
		}
		return reply(rsp);
	}

	/** 已存在的远程文件的存放路径 */
	private String stored(String name) throws FtpException {
		Path p = resolve(name);
		if (!Files.isRegularFile(p)) {
			throw new FtpException("FTSE0502", nano, "远程文件不存在: " + name);
		}
		return remotePath(p);
	}

	private String remotePath(Path p) {
		return "/" + slashed(server.root.relativize(p));
	}

	/** 内容加解密: encryptionMode 为 SM4 时用 SM4(16字节密钥), 否则 DES */
	private byte[] crypt(boolean encrypt, String encryptionMode, byte[] b) throws Exception {
		if (Constants.EncryptionMode.SM4.getKey().equals(encryptionMode)) {
			byte[] key = DesKeyHelper.sm4Key(passwdMd5, seq);
			return encrypt ? SM4Utils.encryptData_ECB(key, b) : SM4Utils.decryptData_ECB(key, b);
		}
		byte[] key = DesKeyHelper.convert(passwdMd5, seq);
		return encrypt ? Des.encryptDES(b, key) : Des.decryptDES(b, key);
	}

	private static String slashed(Path p) {
		return p.toString().replace(File.separatorChar, '/');
	}

	/** 文件前 len 字节的MD5, 与客户端 Md5Alg 的结果同格式(0字节也有值) */
	private static String md5(Path p, long len) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(p.toFile(), "r")) {
			Md5Alg alg = new Md5Alg();
			FileMd5Helper.md5(raf, len, alg);
			return alg.digestAndString();
		}
	}

}
