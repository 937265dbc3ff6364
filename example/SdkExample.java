import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrator.sdk.SDKRequestHead;
import com.velrator.sdk.aes.param.ApiConfigBean;
import com.velrator.sdk.aes.param.ConfigFile;
import com.velrator.sdk.aes.service.CommonSecurityService;
import com.velrator.sdk.aes.service.CoverHeadService;
import com.velrator.sdk.aes.service.PackHeadService;
import com.velrator.sdk.aes.utils.RandomKey;
import com.velrator.sdk.gm.Utils;
import com.velrator.sdk.net.HttpApi;
import com.velrator.sdk.net.HttpDataContext;

/**
 * SDK example: settings, request head, encryption, post to the gateway, decryption of the answer.
 * Run against the gateway stand-in (stubs/gateway), which answers with the request it received.
 * Argument: the gateway address (default http://127.0.0.1:8080/openbank/api).
 */
public class SdkExample {

	public static void main(String[] args) throws Exception {
		String url = args.length > 0 ? args[0] : "http://127.0.0.1:8080/openbank/api";
		// 1. settings, non-certificate mode: SM2 key content as Base64 strings (made here at run time)
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
		g.initialize(new ECGenParameterSpec("sm2p256v1"));
		KeyPair merchant = g.generateKeyPair(), platform = g.generateKeyPair();
		JSONObject api = new JSONObject();
		api.put("appKey", "demo-app");
		api.put("certed", false);
		api.put("merchantPrivateKeyPath", Utils.encryptByBASE64(merchant.getPrivate().getEncoded()));
		api.put("platfromPublicKeyPath", Utils.encryptByBASE64(platform.getPublic().getEncoded()));
		api.put("publicUrl", url);
		JSONObject conf = new JSONObject();
		conf.put("api", new JSONArray(java.util.List.of(api)));
		ConfigFile.readAPIConf(conf);
		ApiConfigBean bean = ConfigFile.apiConfigBeanMap.get("demo-app");

		// 2. head and request; CntrKey/SyncKey normally come from the device approval, here they are made locally
		SDKRequestHead head = PackHeadService.packReqHeadByBean(System.currentTimeMillis(), bean, "demo-token");
		String req = CoverHeadService.cover(head, "{\"Data\":{\"amount\":\"12.50\",\"memo\":\"demo\"}}");
		byte[] randomKey = RandomKey.getKey(16), cntrKey = RandomKey.getKey(16), syncKey = RandomKey.getKey(16);
		String encrypted = new String(CommonSecurityService.encryService(req, randomKey, cntrKey, syncKey), "UTF-8");

		// 3. post
		HttpDataContext ctx = new HttpDataContext();
		ctx.setUrl(bean.getPublicUrl() + "/demo/pay");
		ctx.setData(encrypted);
		ctx.setConnectTimeout(bean.getConnectTimeout());
		ctx.setReadTimeout(bean.getReadTimeout());
		ctx.setSslSocketFactory(bean.getKeyStoreFactory().getSslcontext().getSocketFactory());
		ctx.setHostnameVerifier(bean.getKeyStoreFactory().getTrustAnyHostnameVerifier());
		ctx.setAppKey(head.getAPP_Key());
		ctx.setToken(head.getAPP_Token());
		ctx.setIp(head.getIP_Adr());
		ctx.setMac(head.getMAC_Adr());
		ctx.setRqsJrnlNo(head.getRqs_Jrnl_No());
		ctx.setTxnMoDsc(head.getTxn_ModDsc());
		String answer = new HttpApi().sendData(ctx).getResultData();

		// 4. decrypt and check the answer (the signature is checked inside; a bad one throws CHERSA_ERROR)
		Map<String, Object> result = CommonSecurityService.decryService(answer, randomKey, cntrKey);
		JSONObject resp = JSONObject.parseObject((String) result.get("respValue"));
		if (!head.getRqs_Jrnl_No().equals(resp.getJSONObject("Head").getString("Rqs_Jrnl_No"))) {
			throw new IllegalStateException("answer does not belong to request " + head.getRqs_Jrnl_No());
		}
		System.out.println("answer from " + ctx.getUrl() + ":");
		System.out.println("  Head.Rqs_Jrnl_No = " + resp.getJSONObject("Head").getString("Rqs_Jrnl_No"));
		System.out.println("  Data = " + resp.getJSONObject("Data"));
		ConfigFile.recyleConfig("demo-app");
	}

}
