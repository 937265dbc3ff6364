/*
 * Encodes and decodes the length-prefixed frames that carry any BaseDto subclass. The writer adds
 * the class's simple name to the JSON header, and the reader uses that name to pick the class to
 * build. The chunk flags come from a ChunkConfig, which the two-argument writer fills from the DTO
 * itself.
 */
package com.velrator.file.common.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velrator.file.common.chunk.ChunkConfig;
import com.velrator.file.common.dto.BaseDto;
import com.velrator.file.common.error.FtpException;

/**
 * DTO帧, socket 与 HTTP 报文体使用同一格式(整数均为4字节大端):
 * <pre>
 * int 报文头长度 + 报文头(UTF-8 JSON: DTO字段, "dtoType"=DTO类简名, "lastChunk"/"end"=分片标志)
 * int 内容长度(-1 表示无内容) + 内容(DTO的 fileCont)
 * </pre>
 */
public class DtoStreamChunkHelper {

	private static final String TYPE = "dtoType";

	/**
	 * Type names are resolved relative to BaseDto's package, so each DTO must be found there under
	 * its simple name.
	 */
	private static final String DTO_PACKAGE = BaseDto.class.getPackage().getName() + ".";

	/** 分片标志取自 DTO 本身 */
	public static void writeAndFlushDto(OutputStream out, BaseDto dto) throws IOException {
		writeAndFlushDto(out, dto, new ChunkConfig(dto.isLastChunk(), dto.isEnd()));
	}

	public static void writeAndFlushDto(OutputStream out, BaseDto dto, ChunkConfig chunkConfig) throws IOException {
		out.write(toChunkBytesByHttp(dto, chunkConfig));
		out.flush();
	}

	public static byte[] toChunkBytesByHttp(BaseDto dto, ChunkConfig chunkConfig) throws IOException {
		JSONObject head = (JSONObject) JSON.toJSON(dto);
		head.put(TYPE, dto.getClass().getSimpleName());
		// These puts overwrite the lastChunk and end values that toJSON already wrote, so the
		// ChunkConfig decides the flags.
		head.put("lastChunk", chunkConfig.isLastChunk());
		head.put("end", chunkConfig.isEnd());
		byte[] h = head.toJSONString().getBytes(StandardCharsets.UTF_8);
		byte[] cont = dto.getFileCont();

		// Presized for the header, two 4-byte lengths and the content. For example, a 100-byte
		// header with 1000 content bytes gives 1108 bytes.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(h.length + 8 + (cont == null ? 0 : cont.length));
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(h.length);
		dos.write(h);
		// -1 stands for null fileCont, so it is not confused with an empty array, which is written
		// as length 0.
		dos.writeInt(cont == null ? -1 : cont.length);
		if (cont != null) {
			dos.write(cont);
		}
		return bos.toByteArray();
	}

	/**
	 * 读一帧, 返回报文头所示的具体DTO; 读超时/断开抛 IOException, 报文类型不明抛 IllegalArgumentException
	 */
	public static BaseDto readDto(InputStream in) throws IOException {
		DataInputStream dis = new DataInputStream(in);
		byte[] h = new byte[dis.readInt()];
		dis.readFully(h);
		int len = dis.readInt();
		byte[] cont = null;
		// A negative length leaves cont null, matching the writer's -1. readFully throws
		// EOFException if the stream ends early.
		if (len >= 0) {
			cont = new byte[len];
			dis.readFully(cont);
		}
		JSONObject head = JSON.parseObject(new String(h, StandardCharsets.UTF_8));
		String type = head.getString(TYPE);
		BaseDto dto;
		try {
			// asSubclass rejects classes outside the BaseDto hierarchy, so both failures become
			// one IllegalArgumentException.
			dto = head.toJavaObject(Class.forName(DTO_PACKAGE + type).asSubclass(BaseDto.class));
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IllegalArgumentException("未知报文类型: " + type, e);
		}
		dto.setFileCont(cont);
		return dto;
	}

	public static <T extends BaseDto> T fromChunkBytesByHttp(byte[] bytes, Class<T> tClass) throws FtpException {
		try {
			// cast fails when the frame holds another DTO type, such as an ExceptionDto where a
			// reply was expected; that also becomes FTSE0004.
			return tClass.cast(readDto(new ByteArrayInputStream(bytes)));
		} catch (IOException | RuntimeException e) {
			throw new FtpException("FTSE0004", e);
		}
	}

}
