/*
 * Opens one socket and exchanges FileMsgBean messages as separate header and content blocks.
 * Callers order the writeHead, readHead and readCont calls as the exchange needs, then call close.
 * Connect, write and read failures become FTSE0002 carrying the bean's session number, and close
 * failures become FTSE0003.
 */
package com.velrator.file.common.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velrator.file.common.error.FtpException;
import com.velrator.file.common.msg.FileMsgBean;

/**
 * 旧协议连接, 收发 FileMsgBean(整数均为4字节大端):
 * 报文头 = int 长度 + UTF-8 JSON(除 fileCont 外的字段); 内容 = int 长度 + 字节
 */
public class FtpConnector {

	private final Socket socket;

	private final DataInputStream in;

	private final DataOutputStream out;

	public FtpConnector(String ip, int port, int timeout) throws FtpException {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(ip, port), timeout);
			// The same timeout limits each blocking read, so a stalled server makes readHead or
			// readCont fail with FTSE0002.
			socket.setSoTimeout(timeout);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			throw new FtpException("FTSE0002", e);
		}
	}

	public void writeHead(FileMsgBean bean) throws FtpException {
		try {
			byte[] head = JSON.toJSONString(bean).getBytes(StandardCharsets.UTF_8);
			out.writeInt(head.length);
			out.write(head);
			out.flush();
		} catch (IOException e) {
			throw new FtpException("FTSE0002", bean.getNano(), e);
		}
	}

	/**
	 * 读报文头, 只覆盖对方送来的字段
	 */
	public void readHead(FileMsgBean bean) throws FtpException {
		try {
			JSONObject head = JSON.parseObject(new String(readBlock(), StandardCharsets.UTF_8));
			FileMsgBean rsp = head.toJavaObject(FileMsgBean.class);
			// Copying only keys present in the JSON keeps omitted values. For example, a reply
			// with just errCode and nano leaves tranCode and fileName as they were sent.
			for (Field f : FileMsgBean.class.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && head.containsKey(f.getName())) {
					f.setAccessible(true);
					f.set(bean, f.get(rsp));
				}
			}
		} catch (IOException | ReflectiveOperationException e) {
			throw new FtpException("FTSE0002", bean.getNano(), e);
		}
	}

	public void readCont(FileMsgBean bean) throws FtpException {
		try {
			byte[] cont = readBlock();
			bean.setFileCont(cont);
			// contLen is set from the bytes actually read, overriding any header value.
			bean.setContLen(cont.length);
		} catch (IOException e) {
			throw new FtpException("FTSE0002", bean.getNano(), e);
		}
	}

	private byte[] readBlock() throws IOException {
		// Reads exactly the declared length or fails with EOFException.
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}

	public void close() throws FtpException {
		try {
			socket.close();
		} catch (IOException e) {
			throw new FtpException("FTSE0003", e);
		}
	}

}
