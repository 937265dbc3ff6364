/*
 * Validates request-body objects by reflection, copies connection settings from a stream model
 * onto an FtpClientConfig, and deep-copies objects through Java serialization. Both
 * checkHttpModelParam overloads read only the fields declared on the object's own class, so
 * inherited fields are never checked. Each overload returns false if reflection throws, after
 * logging the message.
 */
package com.velrator.file.utils;

import com.velrator.file.FtpClientConfig;
import com.velrator.file.common.scrt.ScrtUtil;
import com.velrator.file.common.utils.MD5Util;
import com.velrator.file.model.HttpModelInfoStream;
import com.velrator.system.logging.LoggerManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;

/**
 * CheckParam 工具类
 */
public class CheckParamUtil {

    /**
     * 检查http请求body的字段有效性
     * 属性值不能为空字符串或空指针
     *
     * @param object HttpModelInfo
     * @return 属性值不能为空字符串或空白符，为空字符串或空白符返回false
     */
    public static boolean checkHttpModelParam(Object object) {
        try {
            // getDeclaredFields covers every access level but not superclass fields, so a parent's
            // blank field still passes.
            Field[] fields = object.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                Object fieldValue = field.get(object);

                // A String that is null, empty or only whitespace fails, so a field holding "  "
                // returns false; a non-text field fails only when it is null.
                if (fieldValue instanceof CharSequence) {
                    if (StringUtils.isBlank((CharSequence) fieldValue)) {
                        return false;
                    }
                } else {
                    if (fieldValue == null) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("the exception is {}", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 检查http请求body中指定字段的有效性
     * 指定字段的字符串值不能为空白
     *
     * @param object HttpModelInfo
     * @param fieldKey 需要检查的字段名
     * @return 指定字段为空字符串或空白符返回false
     */
    public static boolean checkHttpModelParam(Object object, String[] fieldKey) {
        try {
            Field[] fields = object.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                Object fieldValue = field.get(object);
                // Only text fields whose names appear in fieldKey are tested. A listed field that
                // is null or not a CharSequence is skipped, and names that match no field are
                // ignored.
                for (String key : fieldKey) {
                    if (fieldValue instanceof CharSequence) {
                        if (key.equals(field.getName())) {
                            if (StringUtils.isBlank((CharSequence) fieldValue)) {
                                return false;
                            }
                        }

                    }
                }

            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("the exception is {}", e.getMessage());
            return false;
        }
        return true;
    }



    /**
     * 从dto转化
     */
    public static FtpClientConfig configDtoHandler(FtpClientConfig fs, HttpModelInfoStream httpModelInfo) {
        // Mutates fs in place and returns the same instance. Each value is copied only when it is
        // present, so an empty source value keeps fs's existing setting.
        LoggerManager.debugLogger.info("configDtoHandler start...");
        if (StringUtils.isNotEmpty(httpModelInfo.getServerIp())) {
            fs.setServerIp(httpModelInfo.getServerIp());
        }
        if (StringUtils.isNotEmpty(httpModelInfo.getUserName())) {
            fs.setUid(httpModelInfo.getUserName());
        }
        // A port of 0 means "not supplied", so fs keeps its current port.
        if (0 != httpModelInfo.getPort()) {
            fs.setPort(httpModelInfo.getPort());
        }
        if (StringUtils.isNotEmpty(httpModelInfo.getPassword())) {
            // "${3DES}" is 7 characters, so substring(7) strips the marker. For example,
            // "${3DES}abc" passes "abc" to ScrtUtil.decryptEsb, while a password without the
            // marker is used as given.
            if (httpModelInfo.getPassword().startsWith("${3DES}")) {
                fs.setPasswd(ScrtUtil.decryptEsb(httpModelInfo.getPassword().substring(7)));
            } else {
                fs.setPasswd(httpModelInfo.getPassword());
            }
            // The digest is taken over the clear (decrypted) password.
            fs.setPasswdMd5(MD5Util.md5(fs.getPasswd()));
        }
        return fs;
    }



    /**
     * 深度拷贝
     */
    public static <T> T deepClone(T t) throws Exception {
        // Serializes t into memory and reads it back, so the copy shares no mutable state with t.
        // t and everything it references must be Serializable.
        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;
        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;
        try {
            bos = new ByteArrayOutputStream();

            oos = new ObjectOutputStream(bos);

            oos.writeObject(t);

            bis = new ByteArrayInputStream(bos.toByteArray());

            ois = new ObjectInputStream(bis);

            // The cast is unchecked. The object read back has the same runtime class that was
            // written.
            return (T) ois.readObject();

        } finally {
            // Runs on success and on failure, passing whichever streams were created.
            IOUtil.closeQuietly(bos,oos,bis,ois);
        }

    }
}
