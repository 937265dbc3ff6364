/*
 * Loads the merchant's SM2 private key and the platform's public key, either from key and
 * certificate files or from key strings, and builds a TLS context and hostname verifier for HTTPS
 * calls. The constructor chooses the source from its certed flag and fills the key fields. It then
 * creates the SSL context and verifier, and callers read all of these through getters. File paths
 * go through checkKeyPath, which tries the filesystem, a working-directory property, the
 * class-loader root and finally the classpath. The instance also holds a token map supplied
 * through its setter, a check for whether a token needs refreshing, and clean, which drops the
 * keys and the token map.
 */
package com.velrator.sdk.aes.param;

import com.velrator.sdk.aes.exception.SDKException;
import com.velrator.sdk.aes.exception.SDKExceptionEnums;
import com.velrator.sdk.aes.utils.MD5Util;
import com.velrator.sdk.gm.KeyUtils;
import com.velrator.system.logging.LoggerManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import nbcb.cfca.sadk.util.CertUtil;
import nbcb.cfca.sadk.util.KeyUtil;
import nbcb.cfca.sadk.x509.certificate.X509Cert;

import org.apache.commons.lang3.StringUtils;

/**
 * 密钥仓库
 */
public class KeyStoreFactory {

    /**
     * sslcontext
     */
    private SSLContext sslcontext;


    /**
     * 缓存第三方SDK用户密钥对象
     */
    private PrivateKey merchantPrivatekey;


    /**
     * 缓存YNB平台公钥对象
     */
    private PublicKey openPublicKey;

    /**
     * 第三方业务商户证书序列号
     */
    private String merchantSerialNo;

    /**
     * token
     */
    private Map<String, Object> tokenMap;

    /**
     * Set once by initHostnameVerifier; its verify defers to the default HttpsURLConnection
     * hostname check.
     */
    private TrustAnyHostnameVerifier trustAnyHostnameVerifier;

    /**
     * 构造器
     *
     * @throws SDKException
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    public KeyStoreFactory(boolean certed, String merchantPrivatePath, String merchantPrivatePwd, String plateFormPublicPath) throws SDKException, NoSuchAlgorithmException, KeyManagementException {
    	// 非证书模式下 merchantPrivatePath 即私钥内容，密码与私钥均不输出到日志
    	LoggerManager.nbsdkLogger.debug("构建公私钥:private:{} privatepwd:{} public:{}", certed ? merchantPrivatePath : "******", "******", plateFormPublicPath);
    	/**开启国密*/
    	if(certed){
    		// In certificate mode the arguments are paths, and the private key file is opened with
    		// the password; merchantSerialNo is filled only on this path.
    		createGMPrivateKey(merchantPrivatePath, merchantPrivatePwd);//国密商户私钥
    		createGMPublicKey(plateFormPublicPath);//国密平台公钥
    	}else{
    		// Otherwise the path argument is the key text itself and the password is ignored, so
    		// merchantSerialNo stays null.
    		createGMPrivateKeyWithStr(merchantPrivatePath);//国密商户私钥
    		createGMPublicKeyWithStr(plateFormPublicPath);//国密平台公钥
    	}
        // The keys are loaded before TLS setup, so a key failure throws SDKException before any
        // SSL context is built.
        initSSLContext();
        initHostnameVerifier();
        LoggerManager.nbsdkLogger.debug("构建公私钥成功...");
    }


    /**
     * 【创建国密私钥对象提供签名使用--str】
     *
     * @throws SDKException
     */
    private void createGMPrivateKeyWithStr(String merchantPrivateKey) throws SDKException {
        // A null or empty string leaves merchantPrivatekey null without raising an error.
        if (null != merchantPrivateKey && merchantPrivateKey.length() >= 1) {
            try {
                merchantPrivatekey = KeyUtils.createPrivateKey(merchantPrivateKey);
            } catch (Exception e) {
            	LoggerManager.nbsdkLogger.error("生成三方私钥对象异常", e);
                // Any parse failure is logged with its cause and replaced by the generic
                // keystore-initialisation error, so callers see only the enum code.
                throw new SDKException(SDKExceptionEnums.INITIALIZE_KEYSTORE_ERROR);
            }
        }
    }

    /**
     * 【创建国密公钥对象提供验签使用--str】
     *
     * @throws SDKException
     */
    private void createGMPublicKeyWithStr(String plateFormPublicKey) throws SDKException {
        // A null or empty string leaves openPublicKey null, as with the private key string.
        if (null != plateFormPublicKey && plateFormPublicKey.length() >= 1) {
            try {
                openPublicKey = KeyUtils.createPublicKey(plateFormPublicKey);
            } catch (Exception e) {
            	LoggerManager.nbsdkLogger.error("生成开放银行公钥对象异常", e);
                throw new SDKException(SDKExceptionEnums.INITIALIZE_KEYSTORE_ERROR);
            }
        }
    }

    /**
     * 获取证书读取方式
     * @param keyPath 证书路径 绝对路径 | 发布路径 | 编译路径 | classLoader路径
     */
    private static InputStream checkKeyPath(String keyPath) {
        // Returns the first source found among four candidates, or null if none exists or a lookup
        // throws; the caller owns the stream and must close it.
        InputStream fileStream = null;
        String finalKeyPath = keyPath;
        try {
            File file = new File(keyPath);
            LoggerManager.nbsdkLogger.debug("读取证书--绝对路径：" + finalKeyPath);
            // First tries keyPath as given, so a relative path resolves against the process
            // working directory.
            if (file.exists()) {
                fileStream = new FileInputStream(finalKeyPath);
            } else {
                // Next prefixes the directory from the system property named by USER_DIR_DEFAULT,
                // falling back to USER_DIR_OLD when that is blank; if both are unset, the
                // concatenation yields the text "null".
                String userDir = System.getProperty(Constants.USER_DIR_DEFAULT);
                if (StringUtils.isBlank(userDir)) {
                    userDir = System.getProperty(Constants.USER_DIR_OLD);
                }
                finalKeyPath = userDir + File.separator + keyPath;

                file = new File(finalKeyPath);
                LoggerManager.nbsdkLogger.debug("读取证书--发布路径：" + finalKeyPath);
                if (file.exists()) {
                    fileStream = new FileInputStream(finalKeyPath);
                } else {
                    // Then resolves against the context class loader's root resource, stripping
                    // any file: prefix so File can test it; if getResource returns null, the
                    // exception is caught below.
                    finalKeyPath = Thread.currentThread().getContextClassLoader().getResource("").getPath() + File.separator + keyPath;
                    if (finalKeyPath.startsWith("file:")) {
                        finalKeyPath = finalKeyPath.substring("file:".length(), finalKeyPath.length());
                    }
                    file = new File(finalKeyPath);
                    LoggerManager.nbsdkLogger.debug("读取证书--编译路径：" + finalKeyPath);
                    if (file.exists()) {
                        fileStream = new FileInputStream(finalKeyPath);
                    } else {
                        // Last, loads keyPath as a classpath resource, which yields null when
                        // absent.
                        fileStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(keyPath);
                    }
                }
            }
        } catch (SecurityException e) {
            // Both catch branches return null, because the stream is assigned only as the final
            // step of a successful branch.
            LoggerManager.nbsdkLogger.error("证书文件" + keyPath + "无读取权限，跳过读取");
        } catch (Exception e) {
            LoggerManager.nbsdkLogger.error("证书文件" + keyPath + "不存在，跳过读取", e);
        }
        return fileStream;
    }


    /**
     * 【生成国密私钥对象】
     *
     * @param merchantPrivatePath
     * @param merchantPrivatePwd
     * @throws SDKException
     */
    private void createGMPrivateKey(String merchantPrivatePath, String merchantPrivatePwd) throws SDKException{
        // Both the path and the password must be non-empty; otherwise nothing is loaded and
        // merchantPrivatekey and merchantSerialNo stay null.
        if (!StringUtils.isEmpty(merchantPrivatePath) && !StringUtils.isEmpty(merchantPrivatePwd)) {
            try (InputStream inputStream =checkKeyPath(merchantPrivatePath)) {
                if (inputStream == null) {
                    throw new SDKException("私钥证书文件不存在！");
                }
                // The file is buffered in memory because the same bytes are parsed twice, once for
                // the private key and once for the certificate.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = -1;
                // read returns -1 only at end of stream, so the > -1 test also tolerates
                // zero-length reads.
                while ((len = inputStream.read(buffer)) > -1 ) {
                    baos.write(buffer, 0, len);
                }
                baos.flush();
                merchantPrivatekey = KeyUtil.getPrivateKeyFromSM2(new ByteArrayInputStream(baos.toByteArray()), merchantPrivatePwd);
                X509Cert merCert = CertUtil.getCertFromSM2(new ByteArrayInputStream(baos.toByteArray()));
                // Keeps the MD5 digest string of the certificate's serial-number text, not the raw
                // serial.
                this.merchantSerialNo = MD5Util.getMsgDigestStr(merCert.getStringSerialNumber());
            } catch (Exception e) {
            	// This also catches the missing-file SDKException above, so callers only ever see
            	// INITIALIZE_KEYSTORE_ERROR.
            	LoggerManager.nbsdkLogger.error("生成三方私钥对象异常", e);
                throw new SDKException(SDKExceptionEnums.INITIALIZE_KEYSTORE_ERROR);
            }
        }
    }


    /**
     * 【创建国密公钥对象提供验签使用】
     *
     * @throws SDKException
     */
    private void createGMPublicKey(String plateFormPublicPath) throws SDKException {
        if (StringUtils.isEmpty(plateFormPublicPath)) {
            return;
        }
        // Unlike the private key loader, a missing file is raised as a plain Exception and then
        // wrapped like any parse failure.
        try (InputStream inputStream =checkKeyPath(plateFormPublicPath)) {
            if (inputStream == null) {
                throw new Exception("公钥证书文件不存在！");
            }
            // The key is read from an X.509 certificate, so the file must hold a certificate
            // rather than a bare key.
            X509Cert openCert = new X509Cert(inputStream);
            openPublicKey = openCert.getPublicKey();
        } catch (Exception e) {
        	LoggerManager.nbsdkLogger.error("生成开放银行公钥对象异常", e);
            throw new SDKException(SDKExceptionEnums.INITIALIZE_KEYSTORE_ERROR);
        }
    }


    /**
     * 初始化SSL
     *
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     */
    private void initSSLContext() throws KeyManagementException, NoSuchAlgorithmException {
        try {
            // Uses the protocol named by HTTPMANAGER_TLS and passes no key managers, so no client
            // certificate is offered; server checks go to MyX509TrustManager.
            sslcontext = SSLContext.getInstance(Constants.HTTPMANAGER_TLS);
            X509TrustManager[] tm = {new MyX509TrustManager()};
            sslcontext.init(null, tm, new SecureRandom());
        } catch (Exception e) {
        	LoggerManager.nbsdkLogger.error("", e);
            // Rethrowing the caught Exception compiles because the try body throws only the two
            // declared checked exceptions.
            throw e;
        }
    }

    /**
     * Builds the platform-default TrustManagerFactory over the JVM default trust store (null
     * KeyStore) and returns its first X509TrustManager; every check calls this, so each handshake
     * builds a new factory.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager t : tmf.getTrustManagers()) {
                if (t instanceof X509TrustManager) {
                    return (X509TrustManager) t;
                }
            }
        } catch (GeneralSecurityException e) {
            // Factory errors become CertificateException so they surface as a failed trust check.
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

    /**
     * Inner class whose client and server checks delegate to the JVM default trust manager; it
     * advertises no accepted issuers.
     */
    class MyX509TrustManager implements X509TrustManager {

        public void checkClientTrusted(X509Certificate[] chain,
                String authType) throws CertificateException {
            defaultTrustManager().checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain,
                String authType) throws CertificateException {
            defaultTrustManager().checkServerTrusted(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * 校验host
     * hostname verifier
     */

    private void initHostnameVerifier() {
        this.trustAnyHostnameVerifier = new TrustAnyHostnameVerifier();

    }


    public class TrustAnyHostnameVerifier implements HostnameVerifier {
        /**
         * Logs the requested and peer hosts, then returns whatever the default HttpsURLConnection
         * verifier decides.
         */
        public boolean verify(String hostname, SSLSession session) {
        	LoggerManager.nbsdkLogger.debug("Warning: URL Host: {} vs. {}", hostname, session.getPeerHost());
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }


    /**
     * Delegates its checks like MyX509TrustManager, but getAcceptedIssuers returns null instead of
     * an empty array.
     */
    private static class TrustAnyTrustManager implements X509TrustManager {

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager().checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager().checkServerTrusted(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    public SSLContext getSslcontext() {
        return sslcontext;
    }

    public Map<String, Object> getTokenMap() {
		return tokenMap;
	}

	public void setTokenMap(Map<String, Object> tokenMap) {
		this.tokenMap = tokenMap;
	}

	public PrivateKey getmerchantPrivatekey() {
		return merchantPrivatekey;
	}

	public void setmerchantPrivatekey(PrivateKey merchantPrivatekey) {
		this.merchantPrivatekey = merchantPrivatekey;
	}

	public PublicKey getOpenPublicKey() {
		return openPublicKey;
	}


	public void setOpenPublicKey(PublicKey openPublicKey) {
		this.openPublicKey = openPublicKey;
	}

	public TrustAnyHostnameVerifier getTrustAnyHostnameVerifier() {
		return trustAnyHostnameVerifier;
	}


	/**
	 * 获取第三方业务商户证书序列号
	 */
	public String getMerchantSerialNo() {
		return merchantSerialNo;
	}

	/*
	 *  expirein 是令牌失效时间，距失效不足 updatetime 或已失效时返回 false 以更新令牌；参数无法解析时返回 true
	 */
	public boolean checkTokenVaild(String expirein, String updatetime) {
		// Both arguments are compared in milliseconds against the epoch clock.
		long currenttime = System.currentTimeMillis();
		try {
			long expireinTemp = Long.parseLong(expirein);
			long updateTimeTemp = Long.parseLong(updatetime);
			// For example, with 30000 ms left and updatetime 60000 this returns false; with 120000
			// ms left the next branch returns true.
			if (expireinTemp - currenttime < updateTimeTemp && expireinTemp - currenttime > 0) {
				return false;  // 更新令牌
			} else if (expireinTemp - currenttime >= 0) {
				return true;
			}
		} catch (Exception ex) {
			// Unparseable input, including null, counts as valid.
			return true;
		}
		// Reached only after expiry, when the remaining time is negative.
		return false;
	}
	
	/*
	 * 清理资源
	 */
	public void clean(){
		// The steps share one try, so a null key or map, or a throwing destroy, silently skips
		// every later step; a null key, for example, leaves tokenMap uncleared.
		try{
			this.openPublicKey=null;
			this.merchantPrivatekey.destroy();
			this.merchantPrivatekey=null;
			this.tokenMap.clear();
			this.tokenMap=null;
		}catch(Exception ex){
			
		}
	}
	
}
