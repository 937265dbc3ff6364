/*
 * Handles one transferred file on local disk: the real file, a temporary file that takes incoming
 * bytes, a properties side file (".dcfscfg") that records transfer progress, and a ".dcfslock"
 * lock file. On the sending side, openForRead opens the real file and each read call moves
 * filePosition forward, feeds md5Alg and may compress the piece; the last piece carries the
 * digest. On the receiving side, openForWrite cuts the temp file back to the resume point. The
 * write calls then append and hash the data, saveFileProperties records the position, and checkMd5
 * followed by finish moves the temp file onto the real name. filePosition, fileMd5 (null until
 * digested), md5Alg and cfgRaf are shared by all these steps, so the matching open method must run
 * before reads, writes or property saves. lock and unlock bracket the work with an OS-level
 * exclusive lock.
 */
package com.velrator.file.common.file;

import com.velrator.file.common.compress.CompressFactory;
import com.velrator.file.common.error.FtpException;
import com.velrator.file.common.helper.CapabilityDebugHelper;
import com.velrator.file.common.helper.FileMd5Helper;
import com.velrator.file.common.msg.FileMsgBean;
import com.velrator.file.common.scrt.Md5Alg;
import com.velrator.file.common.scrt.ScrtUtil;
import com.velrator.file.common.socket.FtpConnector;
import com.velrator.file.common.utils.FileUtil;
import com.velrator.file.common.utils.PropertiesTool;
import com.velrator.system.logging.LoggerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class FtsFile {
	// 存在tmp配置文件中的各个属性名称
	public static final String MD_5_PROP_NAME = "ClientFileMd5";
	public static final String LOCAL_FILE_PROP_NAME = "localFile";
	public static final String LOCAL_FILE_M_TIME_PROP_NAME = "localFileMTime";
	public static final String TMP_FILE_PROP_NAME = "tmpfile";
	public static final String ADDR_PROP_NAME = "addr";
	public static final String POSITION_PROP_NAME = "position";
	public static final String FILE_SIZE_PROP_NAME = "fileSize";
	public static final String FILE_VERSION_PROP_NAME = "fileVersion";
	public static final String OPT_TYPE_PROP_NAME = "optType";

	/**
	 * Monitor held while lock() creates the lock file handle and tries the lock; fileLock,
	 * lockFile and lockFileRaf then stay set until unlock().
	 */
	protected final Object lock = new Object();
	protected FileLock fileLock;
	protected File lockFile;
	protected RandomAccessFile lockFileRaf;

	/**
	 * Stays -1 with the single-argument constructor; finish() compares it with SERVER to decide
	 * whether the properties are saved before the side file is closed.
	 */
	protected int type = -1;
	public static final int SERVER = 1;
	public static final int CLIENT = 2;
	public static final int MOUNT = 3;

	/**
	 * Set by the one- and three-argument constructors and by setFileName; the other constructors
	 * leave it null.
	 */
	private String fileName;// 远程文件名
	private String realFileName;
	private String tmpFileName;
	private String cfgFileName;
	/**
	 * Zero means setFileProperties writes the current time in milliseconds as the version.
	 */
	protected long fileVersion;

	/**
	 * In-memory copy of the side file: loadFileProperties fills it, and saveFileProperties or
	 * flushFileProperties write it out.
	 */
	private Properties fileProperties = new Properties();

	private File file;
	private File tmpFile;
	private File cfgFile;
	/**
	 * 客户端文件名
	 */
	protected File rnmFile;
	/**
	 * 客户端配置文件名
	 */
	protected File cfgRnmFile;

	/**
	 * Set by the three-argument constructor and nowhere else in this class, and needed by
	 * fileBakup_rnm and renameFile, so those two require an instance built that way.
	 */
	protected String rnmFileName;
	protected String cfgRnmFileName;

	/**
	 * Accumulates bytes across many read and write calls; digestFileMd5 finalizes it once and
	 * caches the text in fileMd5.
	 */
	private Md5Alg md5Alg = new Md5Alg();
	/**
	 * Null or empty means no digest has been taken yet; read(FileMsgBean) keeps feeding md5Alg
	 * only while this is null.
	 */
	private String fileMd5;
	/**
	 * When true, read(FileMsgBean) fetches the piece through remoteConnect and the local reader is
	 * not used.
	 */
	protected boolean isRemoteFile = false;
	protected FtpConnector remoteConnect;

	// file read
	private RandomAccessFile reader;

	// file write
	private RandomAccessFile tmpWriter;
	/**
	 * Opened by both openForRead and openForWrite; saveFileProperties, cleanContentForWrite and
	 * finish dereference it, so one of the open methods must come first.
	 */
	private RandomAccessFile cfgRaf;
	private long fileSize;
	/**
	 * Byte offset in the real file while reading or in the temp file while writing; each
	 * successful read or write moves it forward by the bytes handled.
	 */
	private long filePosition = 0;


	/**
	 * Used here only in log lines and FtpException arguments; it is 0 until setNano is called.
	 */
	private long nano; // unique number.
	private String flowNo;
	/**
	 * Set by checkMd5; finish() refuses to complete while it is false.
	 */
	protected boolean md5Valid;

	/**
	 * Values read from the side file by loadFileProperties; saveFileProperties writes most of them
	 * back, but the position and MD5 it writes come from filePosition and fileMd5.
	 */
	private String propMd5;
	private String propLocalFile;
	private long propLocalFileMTime;
	private String propTmpFile;
	private String propAddr;
	private long propPosition;
	private long propFileSize;
	private long propFileVersion;
	private String propOptType;

	
	/**
	 * Derives the temp and side-file paths by fixed suffixes, e.g. "a/b.txt" gives
	 * "a/b.txt.dcfstmp" and "a/b.txt.dcfscfg"; type stays -1 and fileSize stays 0.
	 */
	public FtsFile(String fileName) throws FtpException {
		this.fileName = fileName;
		this.realFileName = fileName;
		this.file = new File(this.realFileName);
		this.tmpFileName = this.realFileName + ".dcfstmp";
		this.tmpFile = new File(this.tmpFileName);
		this.cfgFileName = this.realFileName + ".dcfscfg";
		this.cfgFile = new File(cfgFileName);
	}

	/**
	 * 构造方法 1代表server
	 * 
	 * @param realFileName
	 * @param type
	 * @throws FtpException
	 */
	public FtsFile(String realFileName, int type) throws FtpException {
		CapabilityDebugHelper.markCurrTime("newEsbFileBegin");

		this.type = type;
		this.realFileName = realFileName;
		this.file = new File(this.realFileName);
		// File.length gives 0 when the real file does not exist yet, so a receiving instance
		// starts with fileSize 0.
		this.fileSize = this.file.length();
		// The nanoTime stamp gives each instance its own temp name, e.g.
		// "b.txt.123456789.dcfstmp", while the side-file name stays fixed and is shared by every
		// instance for the same file.
		this.tmpFileName = this.realFileName + "." + System.nanoTime() + ".dcfstmp";
		this.tmpFile = new File(this.tmpFileName);
		this.cfgFileName = this.realFileName + ".dcfscfg";
		this.cfgFile = new File(cfgFileName);

		CapabilityDebugHelper.markCurrTime("newEsbFileEnd");
	}

	/**
	 * 构造方法,2代表client
	 * 
	 * @param realFileName
	 * @param type
	 * @throws FtpException
	 */
	public FtsFile(String realFileName, String clientName, int type) throws FtpException {

		this.type = type;
		this.fileName = realFileName;
		this.realFileName = realFileName;
		this.file = new File(this.realFileName);
		this.fileSize = this.file.length();
		// No temp file is set by this constructor; setTmpFile must be called before anything that
		// uses tmpFile.
		this.cfgFileName = this.realFileName + ".dcfscfg";
		this.cfgFile = new File(cfgFileName);
		
		// Keeps everything up to and including the last '/' and appends clientName, e.g.
		// "/data/in/x.dat" with "y.dat" gives "/data/in/y.dat" and "/data/in/y.dat_bak.cfg"; with
		// no '/', lastIndexOf gives -1, so the name is clientName alone.
		this.rnmFileName = realFileName.substring(0, realFileName.lastIndexOf("/")+1) + clientName;
		this.cfgRnmFileName = realFileName.substring(0, realFileName.lastIndexOf("/")+1) + clientName + "_bak.cfg";
	}
	
	public FtsFile(String realFileName, int type, FileMsgBean bean, String lastTmpFileName) throws FtpException {
		CapabilityDebugHelper.markCurrTime("newEsbFileBegin");

		this.type = type;
		this.realFileName = realFileName;
		this.file = new File(this.realFileName);
		this.fileSize = this.file.length();
		this.cfgFileName = this.realFileName + ".dcfscfg";
		this.cfgFile = new File(cfgFileName);
		// A non-empty lastTmpFileName is reused so a resumed transfer keeps appending to the same
		// temp file; otherwise a fresh nanoTime-stamped name is built.
		if (lastTmpFileName != null && lastTmpFileName.length() > 0) {
			this.tmpFileName = lastTmpFileName;
		} else {
			this.tmpFileName = this.realFileName + "." + System.nanoTime() + ".dcfstmp";
		}
		this.tmpFile = new File(this.tmpFileName);

		CapabilityDebugHelper.markCurrTime("newEsbFileEnd");
	}

	/***
	 * 保存文件传送相关信息到配置文件中
	 * 
	 * @param close
	 * @throws FtpException
	 */
	public void saveFileProperties(boolean close) throws FtpException {
		// Needs cfgRaf opened by openForRead or openForWrite.
		try {
			// 从头开始写
			cfgRaf.seek(0);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			PropertiesTool.setByNullSafe(fileProperties, MD_5_PROP_NAME, ScrtUtil.encryptEsb(this.fileMd5));
			PropertiesTool.setByNullSafe(fileProperties, FtsFile.LOCAL_FILE_PROP_NAME, this.propLocalFile);
			PropertiesTool.setByNullSafe(fileProperties, FtsFile.LOCAL_FILE_M_TIME_PROP_NAME, String.valueOf(this.propLocalFileMTime));
			PropertiesTool.setByNullSafe(fileProperties, FtsFile.TMP_FILE_PROP_NAME, this.propTmpFile);
			PropertiesTool.setByNullSafe(fileProperties, FtsFile.ADDR_PROP_NAME, this.propAddr);
			// The live filePosition is written rather than propPosition, so the saved value is how
			// far this transfer has actually got.
			PropertiesTool.setByNullSafe(fileProperties, FtsFile.POSITION_PROP_NAME, String.valueOf(this.filePosition));
			PropertiesTool.setByNullSafe(fileProperties, FtsFile.FILE_SIZE_PROP_NAME, String.valueOf(this.propFileSize));
			PropertiesTool.setByNullSafe(fileProperties, FtsFile.FILE_VERSION_PROP_NAME, String.valueOf(this.propFileVersion));
			PropertiesTool.setByNullSafe(fileProperties, FtsFile.OPT_TYPE_PROP_NAME, this.propOptType);
			// nano and flowNo are stored under literal keys, not under the public constants above.
			PropertiesTool.setByNullSafe(fileProperties, "nano", String.valueOf(this.nano));
			PropertiesTool.setByNullSafe(fileProperties, "flowNo", this.flowNo);

			// Storing into a buffer first lets the whole text reach the side file with one write.
			fileProperties.store(bos, "file properties");

			cfgRaf.write(bos.toByteArray());
			// A shorter text than the last one saved leaves no old bytes behind it.
			cfgRaf.setLength(cfgRaf.getFilePointer());
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("nano:{}#保存文件的配置信息出错", nano, e);
			throw new FtpException("FTSE2504", nano, e);
		} finally {
			try {
				// With close set, cfgRaf is closed even after a failed save; the field still
				// refers to the closed handle afterwards.
				if (close) {
					cfgRaf.close();
				}
			} catch (Exception e) {
				LoggerManager.exceptionLogger.error("nano:{}#flowNo:{}#", nano, this.flowNo, e);
			}
		}
	}

	/***
	 * 加载配置中的文件传送相关信息到内部变量
	 * 
	 * @throws FtpException
	 */
	public void loadFileProperties() throws FtpException {
		// When the side file is missing, every prop field keeps its earlier value.
		try {
			if (cfgFile.exists()) {
				PropertiesTool.load(fileProperties, cfgFile);
				this.propMd5 = ScrtUtil.decryptEsb(fileProperties.getProperty(MD_5_PROP_NAME));
				LoggerManager.debugLogger.debug("nano:{}#flowNo:{}#读取文件的Md5校验码：{}", nano, flowNo, this.propMd5);
				this.propLocalFile = fileProperties.getProperty(LOCAL_FILE_PROP_NAME);
				// Absent numeric keys default to "0"; a value that is not a number throws
				// NumberFormatException, which is reported as FTSE2503.
				this.propLocalFileMTime = Long.parseLong(fileProperties.getProperty(LOCAL_FILE_M_TIME_PROP_NAME,"0"));
				this.propTmpFile = fileProperties.getProperty(TMP_FILE_PROP_NAME);
				this.propAddr = fileProperties.getProperty(ADDR_PROP_NAME);
				this.propPosition = Long.parseLong(fileProperties.getProperty(POSITION_PROP_NAME,"0"));
				this.propFileSize = Long.parseLong(fileProperties.getProperty(FILE_SIZE_PROP_NAME,"0"));
				this.propFileVersion = Long.parseLong(fileProperties.getProperty(FILE_VERSION_PROP_NAME,"0"));
				this.propOptType = fileProperties.getProperty(OPT_TYPE_PROP_NAME);
			}
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("nano:{}#加载文件的配置信息出错", nano, e);
			throw new FtpException("FTSE2503", nano, e);
		}
		// Runs even when no side file exists, so filePosition then falls back to propPosition,
		// which is 0 unless a file was loaded earlier.
		this.filePosition = this.propPosition;
	}

	/***
	 * 设置配置文件的属性
	 * 
	 * @param bean
	 */
	public void setFileProperties(FileMsgBean bean) {
		// One Date feeds both CreateTime and the default version, so the two always describe the
		// same instant.
		Date now = new Date();

		setFilePropertie("ClientIp", bean.getClientIp());
		setFilePropertie("FileName", bean.getFileName());
		setFilePropertie("ClientFileName", bean.getClientFileName());
		setFilePropertie("User", bean.getUid());
		setFilePropertie("CreateTime", DateFormatUtils.format(now, "yyyy-MM-dd HH:mm:ss"));
		setFilePropertie("FileSize", Long.toString(bean.getFileSize()));
		setFilePropertie("version", Long.toString(this.fileVersion == 0 ? now.getTime() : this.fileVersion));
		setFilePropertie("tmpFile", this.tmpFileName);

		setFilePropertie("targetSysname", bean.getTarSysName());
		setFilePropertie("targetFileName", bean.getTarFileName());
	}

	/**
	 * 写入文件配置信息到文件
	 */
	public void flushFileProperties() throws FtpException {
		// Unlike saveFileProperties, this opens a new FileOutputStream, which truncates the side
		// file, and it does not need cfgRaf.
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(cfgFile);
			if (this.fileProperties != null) {
				setFilePropertie(MD_5_PROP_NAME, ScrtUtil.encryptEsb(this.fileMd5));
				fileProperties.store(os, "file properties");
			}
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("nano:{}#保存文件的配置信息出错", nano, e);
			throw new FtpException("FTSE2504", nano, e);
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
				LoggerManager.exceptionLogger.error("nano:{}#", nano, e);
			}
		}
	}

	public void setFilePropertie(String key, String value) {
		// Properties extends Hashtable, which rejects null values, so null is stored as an empty
		// string.
		fileProperties.setProperty(key, value == null ? "" : value);
	}

	/**
	 * 获取文件锁,如果没有获取，则处理失败
	 * 
	 * @return
	 * @throws FtpException
	 */
	public boolean lock() throws FtpException {
		boolean flag = false;
		try {
			synchronized (lock) {
				// The lock file is named after the real file, so every instance for the same path
				// contends for the same lock.
				lockFile = new File(this.realFileName + ".dcfslock");
				FileUtils.forceMkdir(lockFile.getParentFile());
				lockFileRaf = new RandomAccessFile(lockFile, "rw");
				FileChannel fileChannel = lockFileRaf.getChannel();
				{
					// Exclusive lock on the first byte; tryLock returns null at once when another
					// process holds it, rather than waiting.
					fileLock = fileChannel.tryLock(0, 1, false);
					flag = fileLock != null && fileLock.isValid();
				}
			}
		} catch (OverlappingFileLockException e) {
			// Thrown when this JVM already holds an overlapping lock on the file, which is
			// reported as "not locked" instead of as an error.
			LoggerManager.debugLogger.debug("nano:{}#获取lockFile锁失败", nano, e);
			return false;
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("nano:{}#锁住lockFile失败", nano, e);
			throw new FtpException("FTSE1003", nano, e);
		}finally{
			// The lock file handle is closed when no lock was taken; a held lock keeps it open until unlock.
			if(null != lockFileRaf && !flag){
				try {
					lockFileRaf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	public void unlock() throws FtpException {
		// Each step runs even if an earlier one failed; the last IOException seen is thrown at the
		// end as FTSE1004.
		IOException ioException = null;
		if (fileLock != null) {
			try {
				if (fileLock.isValid())
					fileLock.release();
				fileLock = null;
			} catch (IOException e) {
				ioException = e;
				LoggerManager.exceptionLogger.error("nano:{}#unlock err", nano, e);
			}
		}

		if (lockFileRaf != null) {
			try {
				lockFileRaf.close();
				lockFileRaf = null;
			} catch (IOException e) {
				ioException = e;
				LoggerManager.exceptionLogger.error("nano:{}#unlock err", nano, e);
			}
		}

		if (lockFile != null) {
			// If deletion fails, lockFile stays set, so a later unlock tries again.
			boolean delete = lockFile.delete();
			if (delete) {
				lockFile = null;
			}
		}

		if (ioException != null) {
			throw new FtpException("FTSE1004", nano, ioException);
		}
	}

	/***
	 * 创建临时文件并根据position的值在相应位置打开文件
	 * 
	 * @param position
	 * @throws FtpException
	 */
	public long openForWrite(long position) throws FtpException {
		// Deletes the real (final) file, not the temp file; a directory at that path raises
		// FTSE0511.
		deleteFile();

		if (!this.tmpFile.getParentFile().exists()) {
			this.tmpFile.getParentFile().mkdirs();
		}

		try {
			// append 模式打开
			this.tmpWriter = new RandomAccessFile(this.tmpFile, "rw");
			// Clamps the resume point to what the temp file holds, e.g. a request for 5000 with
			// 3000 bytes on disk resumes at 3000, and 3000 is returned.
			position = Math.min(position, this.tmpWriter.length());
			// Cuts off bytes past the resume point, e.g. a temp file of 8000 bytes resumed at 5000
			// is cut to 5000, so later writes never leave stale data behind.
			this.tmpWriter.setLength(position);
			this.tmpWriter.seek(position);
			this.cfgRaf = new RandomAccessFile(this.cfgFile, "rw");
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("nano:{}#打开文件出错", nano, e);
			throw new FtpException("FTSE0509", nano, e);
		}

		// Marks a GET and clears fileMd5 so the next digest is taken fresh; md5Alg itself is not
		// touched here.
		this.propOptType = "GET";
		this.propLocalFileMTime = 0;
		this.filePosition = position;
		this.fileMd5 = null;

		return position;
	}

	/***
	 * 移动位置指针到指定位置
	 * 
	 * @param position
	 * @throws FtpException
	 */
	public void seekForWrite(long position) throws FtpException {
		// Moves the pointer without truncating, unlike openForWrite; tmpWriter must already be
		// open.
		if (this.filePosition == position) {
			return;
		}

		try {
			this.tmpWriter.seek(position);
			this.filePosition = position;
		} catch (IOException e) {
			throw new FtpException("FTSE0509", nano, e);
		}
	}

	/***
	 * 清空后续内容，用于文件初传
	 * 
	 * @return
	 * @throws IOException
	 */
	public long cleanContentForWrite() throws FtpException, IOException {
		// Empties both the temp file and the side file for a fresh transfer;
		// RandomAccessFile.setLength also pulls each file pointer back to 0. md5Alg is not reset.
		this.tmpWriter.setLength(0);
		this.cfgRaf.setLength(0);
		this.filePosition = 0;
		return this.filePosition;
	}

	/***
	 * 根据position的值在相应位置打开文件
	 * 
	 * @param position
	 * @throws FtpException 
	 */
	public void openForRead(long position) throws FtpException {

		try {
			this.fileSize = file.length();
			// filePosition is set before the open, so it already holds the new value if opening
			// fails.
			this.filePosition = position;
			reader = new RandomAccessFile(this.realFileName, "r");
			reader.length();
			// Seeking past the end is allowed; reads there return -1, which the read methods treat
			// as no data.
			reader.seek(position);
			this.cfgRaf = new RandomAccessFile(this.cfgFile, "rw");
		} catch (FileNotFoundException e) {
			throw new FtpException("FTSE0502", nano, e);
		} catch (IOException e) {
			throw new FtpException("FTSE0509", nano, e);
		}

		// Marks a PUT and records the real file's modification time, which saveFileProperties then
		// writes to the side file.
		this.propOptType = "PUT";
		this.propLocalFileMTime = file.lastModified();
		this.fileMd5 = null;
	}

	/***
	 * 移动位置指针到指定位置
	 * 
	 * @param position
	 * @throws FtpException 
	 */
	public void seekForRead(long position) throws FtpException {
		if (this.filePosition == position) {
			return;
		}
		try {
			reader.seek(position);
			this.filePosition = position;
		} catch (IOException e) {
			throw new FtpException("FTSE0509", nano, e);

		}
	}
	
	/**
	 * 读取文件,并判断是否是最后一个分片;内部调用读取
	 * 
	 * @param bean
	 * @return
	 * @throws FtpException
	 */
	public void read(FileMsgBean bean) throws FtpException {
        LoggerManager.debugLogger.debug("nano:{}#读取文件[{}]的第[{}]个分片", nano, bean.getFileName(), bean.getFileIndex());

        if (this.isRemoteFile) {
            LoggerManager.debugLogger.debug("nano:{}#读取远程文件的数据", nano);
            // The bean's scrtFlag is cleared for the remote exchange and put back after the
            // content has been read.
            Boolean scrtFlag = bean.isScrtFlag();
            bean.setScrtFlag(false);

            remoteConnect.writeHead(bean);
            remoteConnect.readHead(bean);
            String errCode = bean.getErrCode();
            // A non-null error code other than "0000" becomes an FtpException carrying that code.
            if(errCode != null && !"0000".equals(errCode)) {
            	throw new FtpException(errCode, nano);
            }
            
            LoggerManager.debugLogger.debug("nano:{}#读取远程文件[{}]第[{}]分片成功", nano, bean.getFileName(), bean.getFileIndex());
            remoteConnect.readCont(bean);
            bean.setScrtFlag(scrtFlag);
            return;
        }
		
		int pieceNum = bean.getPieceNum();
		int fileIndex = bean.getFileIndex();
		// fileIndex counts from 1, so with pieceNum 65536 piece 3 starts at 131072; the long cast
		// keeps large offsets such as 65536 * 40000 from overflowing int.
		long offset = (long) pieceNum * (fileIndex - 1);
		// A piece requested out of order closes every handle, including cfgRaf, and reopens at the
		// computed offset; the reopen also clears fileMd5.
		if (this.filePosition != offset) {
			LoggerManager.debugLogger.info("nano:{}#文件offset错误，需要重新打开#{},{}", nano, filePosition, offset);
			this.close();
			openForRead(offset);
		}
		int num = 0;
		try {
			byte[] b = bean.getFileCont();
			// Reads up to pieceNum bytes into the bean's buffer, which must be at least that long;
			// -1 at end of file is counted as 0.
			num = this.reader.read(b, 0, pieceNum);
			if (num < 0) {
				num = 0;
			}
			this.filePosition += num;
			bean.setContLen(num);
			bean.setFileSize(this.fileSize);
			if (this.fileMd5 == null) {
				// The digest covers the raw bytes, before any compression.
				md5Alg.update(bean.getFileCont(), 0, bean.getContLen());
			}
			if(bean.getCompressFlag() != null) {
				LoggerManager.debugLogger.debug("压缩传输流。");
				byte[] src = new byte[num];
				System.arraycopy(b, 0, src, 0, num);
				byte[] dest = FtsFile.compress(src, bean.getCompressFlag());
				// If compression makes the piece larger, e.g. 1000 bytes to 1012, the raw bytes
				// are sent and the flag is cleared so the receiver does not decompress.
				if(dest.length > src.length) {
					LoggerManager.debugLogger.info("nano:{}#数据块已压缩,无需重新压缩", nano);
					bean.setCompressFlag(null);
					dest = src;
				}
				bean.setContLen(dest.length);
				bean.setFileCont(dest);
			}
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("nano:{}#FileReadError", nano, e);
			throw new FtpException("FTSE0509", nano, e);
		}
		// With pieceNum 65536, a 200000-byte file ends on piece 4 (3392 bytes, a short read); a
		// 196608-byte file ends on piece 3 because the position reaches fileSize.
		if (num < pieceNum || this.filePosition >= this.fileSize) {
			bean.setLastPiece(true);
			if (this.fileMd5 == null) {
				// The digest is taken once and cached, so every later last-piece reply carries the
				// same value.
				this.fileMd5 = this.digestFileMd5();
			}
			bean.setMd5(this.fileMd5);
		}
	}

	/**
	 * 写入文件
	 * 
	 * @param bean
	 * @throws FtpException
	 */
	public void write(FileMsgBean bean) throws FtpException {
		LoggerManager.debugLogger.debug("nano:{}#写入文件[{}]的第[{}]个分片", nano, bean.getFileName(), bean.getFileIndex());
		try {
			byte[] b = bean.getFileCont();
			// A compressed piece is decompressed before it is written, and the bean's content and
			// length are swapped for the plain bytes.
			if(bean.getCompressFlag() != null) {
				LoggerManager.debugLogger.debug("解压缩传输流。");
				byte[] src = new byte[bean.getContLen()];
				System.arraycopy(b, 0, src, 0, bean.getContLen());
				byte[] dest = FtsFile.decompress(src, bean.getCompressFlag());
				this.tmpWriter.write(dest, 0, dest.length);
				bean.setContLen(dest.length);
				bean.setFileCont(dest);
			} else {
				this.tmpWriter.write(b, 0, bean.getContLen());
			}
			// The hash and filePosition use the decompressed bytes, so the digest matches the
			// sender's hash of the raw file.
			this.md5Alg.update(bean.getFileCont(), 0, bean.getContLen());
			this.filePosition += bean.getContLen();
		} catch (Exception e) {
			throw new FtpException("FTSE0510", nano, e);
		}
	}

	public void write(byte[] fileCont) throws FtpException {
		this.write(fileCont, 0, fileCont.length);
	}

	/***
	 * 写入文件
	 * 
	 * @param fileCont
	 * @param offset
	 * @param len
	 * @throws FtpException
	 */
	public void write(byte[] fileCont, int offset, int len) throws FtpException {
		// Unlike the other write variants, this one does not move filePosition forward.
		try {
			this.tmpWriter.write(fileCont, offset, len);
			this.md5Alg.update(fileCont, offset, len);
		} catch (Exception e) {
			throw new FtpException("FTSE0510", nano, e);
		}
	}

	/***
	 * 读取文件，并判断是否是最后一个分片
	 * 
	 * @param buf
	 * @param pieceNum
	 * @return
	 * @throws FtpException
	 */
	public int read(byte[] buf, int pieceNum) throws FtpException {
		return this.read(buf, 0, pieceNum);
	}

	/***
	 * 读取文件，并判断是否是最后一个分片
	 * 
	 * @param buf
	 * @param offset
	 * @param len
	 * @return
	 * @throws FtpException
	 */
	public int read(byte[] buf, int offset, int len) throws FtpException {

		int readLen;

		try {
			readLen = reader.read(buf, offset, len);
			// At end of file readLen is -1, so neither the position nor the hash changes.
			if (readLen > 0) {
				this.filePosition += readLen;
				if (this.fileMd5 == null || this.fileMd5.length() == 0) {
					md5Alg.update(buf, offset, readLen);
				}
			}
		} catch (Exception e) {
			LoggerManager.exceptionLogger.error("nano:{}#FileReadError", nano, e);
			throw new FtpException("FTSE0509", nano, e);
		}

		// A short read or reaching fileSize finalizes the digest into fileMd5; the return value
		// can be -1.
		if (readLen < len || this.filePosition >= this.fileSize) {
			this.digestFileMd5();
		}
		return readLen;
	}

	/***
	 * 写入文件
	 * 
	 * @param bytes
	 * @param len
	 * @throws FtpException
	 */
	public void write(byte[] bytes, int len) throws FtpException, IOException {
		if(LoggerManager.debugLogger.isTraceEnabled()){
			LoggerManager.debugLogger.trace("nano:{}#flowNo:{}#FilePointer:{}", nano, flowNo,this.tmpWriter.getFilePointer());
		}
			
		// IOException is not wrapped here, unlike the other write methods.
		this.tmpWriter.write(bytes, 0, len);
		this.md5Alg.update(bytes, 0, len);
		// RandomAccessFile.write throws IndexOutOfBoundsException when len exceeds bytes.length,
		// so whenever this line runs the minimum is len.
		this.filePosition += Math.min(bytes.length, len);
	}

	/** 删除正在传输的文件. */
	public void deleteFile() throws FtpException {
		// A missing file is not an error; a directory raises FTSE0511 and a failed delete raises
		// FTSE0506.
		if (this.file.exists()) {
			if (!this.file.isFile()) {
				LoggerManager.exceptionLogger.error("nano:{}#{}是目录", nano, this.file);
				throw new FtpException("FTSE0511", nano);
			}
			if (!this.file.delete()) {
				LoggerManager.exceptionLogger.error("nano:{}#删除文件[{}]出错", nano, this.file);
				throw new FtpException("FTSE0506", nano);
			}
		}
	}
	
	public void deleteCfgTmp() throws FtpException {
		// The side file is removed before the temp file, so a failure on it leaves the temp file
		// in place.
		if(this.cfgFile.exists()) {
			if (!this.cfgFile.isFile()) {
				LoggerManager.exceptionLogger.error("nano:{}#{}是目录", nano, this.cfgFile);
				throw new FtpException("FTSE0511", nano);
			}
			if (!this.cfgFile.delete()) {
				LoggerManager.exceptionLogger.error("nano:{}#删除配置文件[{}]出错", nano, this.cfgFile);
				throw new FtpException("FTSE0513", nano);
			}
		}
		if(this.tmpFile.exists()) {
			if (!this.tmpFile.isFile()) {
				LoggerManager.exceptionLogger.error("nano:{}#{}是目录", nano, this.tmpFile);
				throw new FtpException("FTSE0511", nano);
			}
			if (!this.tmpFile.delete()) {
				LoggerManager.exceptionLogger.error("nano:{}#删除临时文件[{}]出错", nano, this.tmpFile);
				throw new FtpException("FTSE0506", nano);
			}
		}
	}

	/**
	 * 按压缩标志压缩
	 * 
	 * @param src
	 * @return
	 * @throws Exception
	 */
	public static byte[] compress(byte[] src, String compressFlag) throws Exception {
		return CompressFactory.compress(src, compressFlag);
	}

	/**
	 * 按压缩标志解压
	 * 
	 * @param b
	 * @return
	 * @throws Exception
	 */
	public static byte[] decompress(byte[] b, String compressFlag) throws Exception {
		return CompressFactory.decompress(b, compressFlag);
	}

	public void putProperties(String key, String value) {
		PropertiesTool.setByNullSafe(fileProperties, key, value);
	}

	/**
	 * @param key
	 * @return
	 */
	public String gettProperties(String key) {
		// Returns null when the key is absent.
		return fileProperties.getProperty(key, null);
	}

	/**
	 * @return
	 */
	public long lastModified() {
		return this.file.lastModified();
	}

	/***
	 * 重新计算文件的MD5值，用于续传
	 * 
	 * @param position
	 * @throws IOException
	 */
	public void reMdD5ForRead(long position) throws IOException {
		// Needs reader opened by openForRead; the seek afterwards leaves the reader at position
		// whatever the helper did to the file pointer.
		RandomAccessFile raf = reader;
		FileMd5Helper.md5(raf, position, md5Alg);
		raf.seek(position);
		this.filePosition = position;
	}

	/***
	 * 重新计算文件的MD5值，用于续传
	 * 
	 * @param position
	 * @throws IOException
	 */
	public void reMdD5ForWrite(long position) throws IOException {
		// Same as reMdD5ForRead but over tmpWriter, so openForWrite must have run.
		RandomAccessFile raf = tmpWriter;
		FileMd5Helper.md5(raf, position, md5Alg);
		raf.seek(position);
		this.filePosition = position;
	}

	/**
	 * 备份已存在的客户端文件及其配置文件
	 */
	protected void fileBakup_rnm() {
		// Runs only when the client file exists; an existing file is renamed to
		// "<name>_yyyyMMdd_HHmmssSSS.bak" so renameFile can use the plain name.
		this.rnmFile = new File(this.rnmFileName);
		this.cfgRnmFile = new File(this.cfgRnmFileName);

		if (this.rnmFile.exists()) {

			if (this.rnmFile.isFile()) {

				// getDateTime is called separately for the file and its side file, so the two
				// stamps can differ by a millisecond.
				File newRnmFile = new File(this.rnmFileName + '_' + getDateTime() + ".bak");
				if (this.rnmFile.renameTo(newRnmFile)) {
					LoggerManager.debugLogger.debug("nano:{}#重命名本地文件[{}]成功，重命名后文件[{}]", nano, this.rnmFile,
							newRnmFile);
				}

				/**
				 * 在rename之前删除旧的配置文件
				 */
				File oldCfgRnmFile = new File(this.rnmFileName + ".dcfscfg");
				// Deletes the ".dcfscfg" side file that sits next to the client file name.
				if (oldCfgRnmFile.exists() && oldCfgRnmFile.isFile()) {
					if (oldCfgRnmFile.delete()) {
						LoggerManager.debugLogger.info("nano:{}#删除文件[ {} ]成功", nano, oldCfgRnmFile);
					}
				}

				File newCfgRnmFile = new File(this.rnmFileName + "_bak.cfg" + '_' + getDateTime() + ".bak");
				// Rename failures here are not logged as errors and do not stop the method.
				if (this.cfgRnmFile.renameTo(newCfgRnmFile)) {
					LoggerManager.debugLogger.debug("nano:{}#重命名本地文件[{}]成功，重命名后文件[{}]", nano, this.cfgRnmFile,
							newCfgRnmFile);
				}
			} else {
				LoggerManager.exceptionLogger.error("nano:{}#{}是目录!", nano, this.rnmFile);
			}
		}
	}

	/**
	 * 文件重命名
	 * 
	 * @throws FtpException
	 */
	public void renameFile() throws FtpException {

		// The backup runs first so the client names are free before the real file and its side
		// file are moved onto them.
		fileBakup_rnm();
		LoggerManager.debugLogger.debug("nano:{}#-----------------------开始重命名文件[{}]", nano, this.file);
		if (this.file.isFile()) {
			if (this.file.renameTo(this.rnmFile)) {
				LoggerManager.debugLogger.debug("nano:{}#重命名文件[{}]成功", nano, this.file.getPath());
				// If this rename fails, the real file has already been moved, and FTSE0518 is
				// thrown.
				if (this.cfgFile.renameTo(this.cfgRnmFile)) {
					LoggerManager.debugLogger.debug("nano:{}#重命名配置文件[{}]成功", nano, this.cfgFile.getPath());
				} else {
					LoggerManager.exceptionLogger.error("nano:{}#重命名配置文件[{}]出错", nano, this.cfgFile.getPath());
					throw new FtpException("FTSE0518", nano);
				}
			} else {
				LoggerManager.exceptionLogger.error("nano:{}#重命名文件[{}]出错", nano, this.file.getPath());
				throw new FtpException("FTSE0507", nano);
			}
		} else {
			LoggerManager.exceptionLogger.error("nano:{}#{}是目录", nano, this.cfgFile);
			throw new FtpException("FTSE0511", nano);
		}
	}

	/**
	 * 获取日期YYYYMMDD_HHMMSSmmm
	 * 
	 * @return
	 */
	protected String getDateTime() {
		return DateFormatUtils.format(new java.util.Date(), "yyyyMMdd_HHmmssSSS");
	}

	/**
	 * 校验MD5
	 * 
	 * @param md5
	 * @throws FtpException
	 */

	public boolean checkMd5(String md5) throws FtpException {

		// The local digest is taken first; a null remote MD5 is compared as an empty string, and the
		// given value becomes the stored MD5.
		String tmpMd5 = digestFileMd5();
		this.fileMd5 = md5 == null ? "" : md5;

		if (!tmpMd5.equals(this.fileMd5)) {
			md5Valid = false;
			LoggerManager.exceptionLogger.error("nano:{}#文件内容MD5校验失败,local={},remote={}", nano, tmpMd5, md5);
			throw new FtpException("FTSE0508", nano);
		}
		md5Valid = true;
		return true;
	}

	/**
	 * @throws FtpException
	 */
	public void finish() throws FtpException {
		if (!md5Valid) {
			throw new FtpException("FTSE3012", nano);
		}

		// A server saves the properties (including filePosition and fileMd5) and closes cfgRaf;
		// any other type only closes cfgRaf, which must not be null.
		if (type == SERVER) {
			saveFileProperties(true);
		} else {
			try {
				cfgRaf.close();
			} catch (IOException e) {
				LoggerManager.exceptionLogger.error("nano:{}#", nano, e);
			}
		}
		
		// Deletes the lock file by path; fileLock and lockFileRaf from lock() are released only by
		// unlock().
		File lockFile = new File(this.realFileName + ".dcfslock");
		if(lockFile.exists()){
			boolean result = FileUtils.deleteQuietly(lockFile);
			LoggerManager.debugLogger.debug("传输完成删除配置文件:{},结果:{}", lockFile, result);
		}

		// All handles are closed before the temp file is moved onto the real name.
		close();

		
		if (!FileUtil.renameTo(this.tmpFile, this.file)) {
			LoggerManager.exceptionLogger.error("nano:{}#临时文件 [{}] 转换为正式的文件 [{}] 出错.", nano, this.tmpFile, this.file);
			throw new FtpException("FTSE0507", nano);
		}
	}

	/**
	 * @param md5
	 * @throws FtpException 
	 */
	public void finish(String md5) throws FtpException {
		// The side file is closed and deleted before the MD5 check, so after a mismatch only the
		// temp file remains.
		try {
			cfgRaf.close();
		} catch (IOException e) {
			LoggerManager.exceptionLogger.error("nano:{}#flowNo:{}#", nano, flowNo, e);
		}
		FileUtils.deleteQuietly(cfgFile);
		close();

		String tmpMd5 = digestFileMd5();
		// A null md5 never equals the local digest, so it always raises FTSE0508.
		if (!tmpMd5.equals(md5)) {
			LoggerManager.exceptionLogger.error("nano:{}#文件内容MD5校验失败,local={},remote={}", nano, tmpMd5, md5);
			throw new FtpException("FTSE0508", nano);
		}

		if (!this.tmpFile.renameTo(this.file)) {
			LoggerManager.exceptionLogger.error("nano:{}#临时文件 [{}] 转换为正式的文件 [{}] 出错.", nano, this.tmpFile, this.file);
			throw new FtpException("FTSE0507", nano);
		}

		cfgFile.delete();
	}

	public void close() throws FtpException {
		// Fields are nulled once closed, so repeated calls do nothing; an exception on one handle
		// skips the ones after it.
		try {
			if (reader != null) {
				reader.close();
				reader = null;
			}
			if (this.tmpWriter != null) {
				this.tmpWriter.close();
				this.tmpWriter = null;
			}
			if (this.cfgRaf != null) {
				this.cfgRaf.close();
				this.cfgRaf = null;
			}
		} catch (Exception e) {
			throw new FtpException("FTSE0505", nano, e);
		}
	}

	public void clean() {
		FileUtils.deleteQuietly(this.cfgFile);
	}

	/**
	 * The first call finalizes md5Alg; later calls return the cached text until fileMd5 is cleared
	 * by an open method or setFileMd5.
	 */
	public String digestFileMd5() {
		if (fileMd5 == null || fileMd5.length() == 0) {
			fileMd5 = this.md5Alg.digestAndString();
		}
		return fileMd5;
	}

	/**
	 * @return the fileSize
	 */
	public long getFileSize() {
		// Set at construction and refreshed by openForRead; writes do not change it.
		return fileSize;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("realFileName=").append(realFileName);
		return sb.toString();
	}

	/**
	 * @return the fileVersion
	 */
	public long getFileVersion() {
		return fileVersion;
	}

	/**
	 * @param fileVersion
	 *            the fileVersion to set
	 */
	public void setFileVersion(long fileVersion) {
		this.fileVersion = fileVersion;
	}

	/**
	 * @param tmpFileName
	 *            the tmpFileName to set
	 */
	public void setTmpFileName(String tmpFileName) {
		// Changes only the name string; tmpFile still points to the old path, so setTmpFile is
		// what changes the file that is used.
		this.tmpFileName = tmpFileName;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @return the realFileName
	 */
	public String getRealFileName() {
		return realFileName;
	}

	/**
	 * @return the tmpFileName
	 */
	public String getTmpFileName() {
		return tmpFileName;
	}

	public String getCfgFileName() {
		return cfgFileName;
	}

	/**
	 * @return the nano
	 */
	public long getNano() {
		return nano;
	}

	/**
	 * @param nano
	 *            the nano to set
	 */
	public void setNano(long nano) {
		this.nano = nano;
	}

	/**
	 * @return the fileMd5
	 */
	public String getFileMd5() {
		return fileMd5;
	}

	/**
	 * @param fileMd5
	 *            the fileMd5 to set
	 */
	public void setFileMd5(String fileMd5) {
		// A non-empty value is returned as is by digestFileMd5 and stops read(FileMsgBean) from
		// feeding md5Alg.
		this.fileMd5 = fileMd5;
	}

	/**
	 * @return the propMd5
	 */
	public String getPropMd5() {
		return propMd5;
	}

	/**
	 * @param propMd5
	 *            the propMd5 to set
	 */
	public void setPropMd5(String propMd5) {
		this.propMd5 = propMd5;
	}

	/**
	 * @return the propLocalFile
	 */
	public String getPropLocalFile() {
		return propLocalFile;
	}

	/**
	 * @param propLocalFile
	 *            the propLocalFile to set
	 */
	public void setPropLocalFile(String propLocalFile) {
		this.propLocalFile = propLocalFile;
	}

	/**
	 * @return the propLocalFileMTime
	 */
	public long getPropLocalFileMTime() {
		return propLocalFileMTime;
	}

	/**
	 * @param propLocalFileMTime
	 *            the propLocalFileMTime to set
	 */
	public void setPropLocalFileMTime(long propLocalFileMTime) {
		this.propLocalFileMTime = propLocalFileMTime;
	}

	/**
	 * @return the propTmpFile
	 */
	public String getPropTmpFile() {
		return propTmpFile;
	}

	/**
	 * @param propTmpFile
	 *            the propTmpFile to set
	 */
	public void setPropTmpFile(String propTmpFile) {
		this.propTmpFile = propTmpFile;
	}

	/**
	 * @return the propAddr
	 */
	public String getPropAddr() {
		return propAddr;
	}

	/**
	 * @param propAddr
	 *            the propAddr to set
	 */
	public void setPropAddr(String propAddr) {
		this.propAddr = propAddr;
	}

	/**
	 * @return the propPosition
	 */
	public long getPropPosition() {
		return propPosition;
	}

	/**
	 * @return the propFileSize
	 */
	public long getPropFileSize() {
		return propFileSize;
	}

	/**
	 * @param propFileSize
	 *            the propFileSize to set
	 */
	public void setPropFileSize(long propFileSize) {
		this.propFileSize = propFileSize;
	}

	/**
	 * @return the propFileVersion
	 */
	public long getPropFileVersion() {
		return propFileVersion;
	}

	/**
	 * @param propFileVersion
	 *            the propFileVersion to set
	 */
	public void setPropFileVersion(long propFileVersion) {
		this.propFileVersion = propFileVersion;
	}

	/**
	 * @return the flowNo
	 */
	public String getFlowNo() {
		return flowNo;
	}

	/**
	 * @param flowNo
	 *            the flowNo to set
	 */
	public void setFlowNo(String flowNo) {
		this.flowNo = flowNo;
	}

	/**
	 * @return the tmpFile
	 */
	public File getTmpFile() {
		return tmpFile;
	}

	/**
	 * @param tmpFile the tmpFile to set
	 */
	public void setTmpFile(File tmpFile) {
		this.tmpFile = tmpFile;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @param file the file to set
	 */
	public void setFile(File file) {
		// realFileName is not changed, so lock() and openForRead keep using the old path, while
		// deleteFile and finish use this one.
		this.file = file;
	}

	/**
	 * @return the cfgRaf
	 */
	public RandomAccessFile getCfgRaf() {
		return cfgRaf;
	}

	/**
	 * @param cfgRaf the cfgRaf to set
	 */
	public void setCfgRaf(RandomAccessFile cfgRaf) {
		this.cfgRaf = cfgRaf;
	}

	/**
	 * @return the cfgFile
	 */
	public File getCfgFile() {
		return cfgFile;
	}

	/**
	 * @param cfgFile the cfgFile to set
	 */
	public void setCfgFile(File cfgFile) {
		// cfgFileName is not updated, so getCfgFileName still reports the old name.
		this.cfgFile = cfgFile;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
}
