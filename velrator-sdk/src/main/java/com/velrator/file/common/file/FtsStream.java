/*
 * Holds one file's content in memory for an upload or a download and tracks its progress and MD5
 * digest. For an upload, the constructor takes the bytes, openForRead records their size, and read
 * hands out slices while advancing filePosition and feeding md5Alg. reMdD5ForRead rebuilds both
 * the digest and the stream to resume from an offset. For a download, openForWrite starts an empty
 * buffer, write appends to it and hashes it, and finish checks the digest against the expected
 * one. filePosition, md5Alg and the cached fileMd5 are shared by both paths, and once fileMd5 is
 * non-empty the digest is frozen.
 */
package com.velrator.file.common.file;

import com.velrator.file.common.error.FtpException;
import com.velrator.file.common.scrt.Md5Alg;
import com.velrator.file.common.scrt.ScrtUtil;
import com.velrator.file.common.utils.PropertiesTool;
import com.velrator.system.logging.LoggerManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class FtsStream {

	// 断点续传配置文件中的属性名
	public static final String MD_5_PROP_NAME = "ClientFileMd5";

	public static final String LOCAL_FILE_PROP_NAME = "localFile";

	public static final String LOCAL_FILE_M_TIME_PROP_NAME = "localFileMTime";

	public static final String TMP_FILE_PROP_NAME = "tmpfile";

	public static final String ADDR_PROP_NAME = "addr";

	public static final String POSITION_PROP_NAME = "position";

	public static final String FILE_SIZE_PROP_NAME = "fileSize";

	public static final String FILE_VERSION_PROP_NAME = "fileVersion";

	public static final String OPT_TYPE_PROP_NAME = "optType";

	// 文件名
	private String fileName;

	// 真实文件名
	private String realFileName;

	// 临时文件名
	private String tmpFileName;

	// 保存断点续传的配置文件简称
	private String cfgFileName;

	// 用来保存断点续传的配置文件的属性
	private Properties fileProperties = new Properties();

	// 真实文件
	private File file;

	// 临时文件
	private File tmpFile;

	// 配置文件
	private File cfgFile;

	// 文件摘要
	private Md5Alg md5Alg = new Md5Alg();

	// 文件摘要
	private String fileMd5;

	// 文件大小
	private long fileSize;

	// 文件的当前位置
	private long filePosition = 0;

	/**
	 * Identifier written into every log line and FtpException raised here, so failures of one
	 * transfer can be traced together.
	 */
	private long nano;

	// 交易流水号
	private String flowNo;

	// 文件读取器
	private RandomAccessFile reader;

	// 以下是文件上传或者下载使用的配置项
	private String propMd5;

	private String propLocalFile;

	private long propLocalFileMTime;

	private String propTmpFile;

	private String propAddr;

	private long propPosition;

	private long propFileSize;

	private long propFileVersion;

	private String propOptType;

	private ByteArrayInputStream byteArrayInputStream;

	private ByteArrayOutputStream byteArrayOutputStream;

	private byte[] localStream;

	private RandomAccessFile cfgRaf;

	public FtsStream() {

	}

	/**
	 * Keeps a reference to the caller's array; the input stream starts reading it at offset 0
	 * until reMdD5ForRead moves it.
	 */
	public FtsStream(byte[] fileStream) throws FtpException {
		this.localStream = fileStream;
		this.byteArrayInputStream = new ByteArrayInputStream(this.localStream);
	}

	/**
	 * 下载写入：创建内存输出流，重置文件位置和MD5
	 */
	public long openForWrite() throws FtpException {
		byteArrayOutputStream = new ByteArrayOutputStream();
		propOptType = "GET";
		propLocalFileMTime = 0;
		this.filePosition = 0;
		// Clearing fileMd5 re-enables hashing; a value left from a previous transfer would stop
		// the digest from being computed, and the digest starts again with the buffer.
		this.fileMd5 = null;
		md5Alg.reset();
		return this.filePosition;
	}

	public void openForRead(long position) throws FtpException {
		// The size is the whole array length, and read uses it to decide when the digest is final.
		fileSize = this.localStream.length;
		propOptType = "PUT";
		// A null fileMd5 is what lets read feed md5Alg; a cached value would stop hashing.
		this.fileMd5 = null;
	}

	public int read(byte[] buf, int pieceNum) throws FtpException {

		// Reads into buf from index 0, so pieceNum is the largest number of bytes taken.
		return read(buf, 0, pieceNum);
	}

	/**
	 * 上传获取文件：支持单字节、缓冲或部份数组读取
	 * 
	 * @param buf
	 * @param offset
	 * @param len
	 * @return
	 * @throws FtpException
	 */
	public int read(byte[] buf, int offset, int len) throws FtpException {
		int n;
		try {
			// ByteArrayInputStream returns -1 at the end, so the n > 0 check keeps -1 out of
			// filePosition and out of the digest.
			n = byteArrayInputStream.read(buf, offset, len);
			if (n > 0) {
				this.filePosition += n;
				// 当开启MD5计算的情况下才进行MD5计算
				if (this.fileMd5 == null || this.fileMd5.length() == 0) {
					md5Alg.update(buf, offset, n);
				}
			}
		} catch (Exception e) {
			LoggerManager.nbsdkLogger.error("nano:{}#FileReadError", nano, e);
			throw new FtpException("FTSE0509", nano, e);
		}

		// 读取结束时生成MD5
		if (n < len || filePosition >= fileSize) {
			digestFileMd5();
		}
		return n;
	}

	// 下载文件：写入内存输出流
	public void write(byte[] bytes, int len) throws FtpException, IOException {
		// Unlike read, every written chunk is hashed whatever fileMd5 holds.
		this.byteArrayOutputStream.write(bytes, 0, len);

		// 字节流计算MD5
		md5Alg.update(bytes, 0, len);
		// 更新文件位置
		this.filePosition += Math.min(bytes.length, len);
	}

	public void finish(String md5) throws FtpException {
		// 关闭文件 删除配置文件
		FileUtils.deleteQuietly(cfgFile);
		close();
		// 校验文件
		String tmpMd5 = digestFileMd5();
		// A null expected md5 never equals the local digest, so it always ends in FTSE0508.
		if (!tmpMd5.equals(md5)) {
			LoggerManager.nbsdkLogger.error("nano:{}#文件内容MD5校验失败,local={},remote={}", nano, tmpMd5, md5);
			throw new FtpException("FTSE0508", nano);
		}
	}

	// 关闭文件
	public void close() throws FtpException {
		// Both streams are set to null after closing, so a second close does nothing. After
		// finish, getFileBytes returns null, so the downloaded bytes must be taken before finish.
		try {
			if (byteArrayInputStream != null) {
				byteArrayInputStream.close();
				byteArrayInputStream = null;
			}
			if (byteArrayOutputStream != null) {
				byteArrayOutputStream.close();
				byteArrayOutputStream = null;
			}
		} catch (Exception e) {
			throw new FtpException("FTSE0505", nano, e);
		}
	}

	/**
	 * Returns the cached digest when one is set; otherwise finalizes md5Alg once and caches the
	 * result, so calling it before all bytes are fed locks in a partial digest.
	 */
	public String digestFileMd5() {
		// 如果MD5值不为空，则不再进行MD5校验
		if (this.fileMd5 == null || this.fileMd5.length() == 0) {
			this.fileMd5 = md5Alg.digestAndString();
		}
		return this.fileMd5;
	}

	/**
	 * Returns null before openForWrite and after close, and otherwise a fresh copy of everything
	 * written so far.
	 */
	public byte[] getFileBytes() {
		if (byteArrayOutputStream != null) {
			return byteArrayOutputStream.toByteArray();
		}
		return null;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("realFileName=").append(realFileName);
		return sb.toString();
	}

	/**
	 * 获取断点的md5
	 * 
	 * @param position
	 * @throws IOException
	 */
	public void reMdD5ForRead(long position) throws IOException {
		// 内容在内存中: 用前 position 字节重算MD5, 读取流移到 position
		this.md5Alg.reset();
		// position must lie between 0 and the array length. For example, with 100 bytes and
		// position 40, bytes 0–39 are hashed, the new stream yields the remaining 60, and
		// filePosition becomes 40. Call it after openForRead, which clears fileMd5 so later reads
		// keep hashing.
		this.md5Alg.update(this.localStream, 0, (int) position);
		this.byteArrayInputStream = new ByteArrayInputStream(this.localStream, (int) position,
				this.localStream.length - (int) position);
		filePosition = position;
	}

	public String getFileName() {
		return fileName;
	}

	public String getRealFileName() {
		return realFileName;
	}

	public String getTmpFileName() {
		return tmpFileName;
	}

	public String getCfgFileName() {
		return cfgFileName;
	}

	public long getNano() {
		return nano;
	}

	public void setNano(long nano) {
		this.nano = nano;
	}

	public String getFileMd5() {
		return this.fileMd5;
	}

	public void setFileMd5(String fileMd5) {
		this.fileMd5 = fileMd5;
	}

	public String getPropMd5() {
		return propMd5;
	}

	public void setPropMd5(String propMd5) {
		this.propMd5 = propMd5;
	}

	public String getPropLocalFile() {
		return propLocalFile;
	}

	public void setPropLocalFile(String propLocalFile) {
		this.propLocalFile = propLocalFile;
	}

	public long getPropLocalFileMTime() {
		return propLocalFileMTime;
	}

	public void setPropLocalFileMTime(long propLocalFileMTime) {
		this.propLocalFileMTime = propLocalFileMTime;
	}

	public String getPropTmpFile() {
		return propTmpFile;
	}

	public void setPropTmpFile(String propTmpFile) {
		this.propTmpFile = propTmpFile;
	}

	public String getPropAddr() {
		return propAddr;
	}

	public void setPropAddr(String propAddr) {
		this.propAddr = propAddr;
	}

	public long getPropPosition() {
		return propPosition;
	}

	public long getPropFileSize() {
		return propFileSize;
	}

	public void setPropFileSize(long propFileSize) {
		this.propFileSize = propFileSize;
	}

	public long getPropFileVersion() {
		return propFileVersion;
	}

	public void setPropFileVersion(long propFileVersion) {
		this.propFileVersion = propFileVersion;
	}

	public String getFlowNo() {
		return flowNo;
	}

	public void setFlowNo(String flowNo) {
		this.flowNo = flowNo;
	}

	public void saveFileProperties(boolean close) throws FtpException {
		try {
			// Writing again from offset zero overwrites the old content; the file is then cut to
			// the new text.
			this.cfgRaf.seek(0);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The stored MD5 is the current fileMd5 passed through ScrtUtil.encryptEsb, not the
			// plain digest.
			PropertiesTool.setByNullSafe(fileProperties, MD_5_PROP_NAME, ScrtUtil.encryptEsb(this.fileMd5));
			PropertiesTool.setByNullSafe(fileProperties, LOCAL_FILE_PROP_NAME, this.propLocalFile);
			PropertiesTool.setByNullSafe(fileProperties, LOCAL_FILE_M_TIME_PROP_NAME,
					String.valueOf(this.propLocalFileMTime));
			PropertiesTool.setByNullSafe(fileProperties, TMP_FILE_PROP_NAME, this.propTmpFile);
			PropertiesTool.setByNullSafe(fileProperties, ADDR_PROP_NAME, this.propAddr);
			// The saved position is the live filePosition, not propPosition.
			PropertiesTool.setByNullSafe(fileProperties, POSITION_PROP_NAME, String.valueOf(this.filePosition));
			PropertiesTool.setByNullSafe(fileProperties, FILE_SIZE_PROP_NAME, String.valueOf(this.propFileSize));
			PropertiesTool.setByNullSafe(fileProperties, FILE_VERSION_PROP_NAME, String.valueOf(this.propFileVersion));
			PropertiesTool.setByNullSafe(fileProperties, OPT_TYPE_PROP_NAME, this.propOptType);
			PropertiesTool.setByNullSafe(fileProperties, "nano", String.valueOf(this.nano));

			PropertiesTool.setByNullSafe(fileProperties, "flowNo", this.flowNo);
			fileProperties.store(bos, "file properties");
			cfgRaf.write(bos.toByteArray());
			// Truncating at the write pointer drops any tail left from a longer earlier save.
			cfgRaf.setLength(cfgRaf.getFilePointer());
		} catch (Exception e) {
			LoggerManager.nbsdkLogger.error("nano:{}#保存文件的配置信息出错", this.nano, e);
			throw new FtpException("FTSE2504", nano, e);
		} finally {
			try {
				// The close flag is honoured in finally, so the file is closed even when saving
				// failed; an error on closing is only logged.
				if (close) {
					cfgRaf.close();
				}
			} catch (Exception e) {
				LoggerManager.nbsdkLogger.error("nano:{}#flowNo:{}#", this.nano, this.flowNo, e);
			}
		}

	}

}
