/*
 * A servlet filter that, for plain HTTP requests whose version header is "1.0", answers key
 * handshakes and decrypts AES-encrypted requests before passing them on. A handshake request
 * (X-Astp-Hand set to get, post or head) gets the server RSA or DH public key id, and the key when
 * needed, in response headers, plus a digest of that key from the verify tool. get and post then
 * end with an empty body, while head carries on. For an AES request, the AES key is either
 * RSA-decrypted from a header with GwAstpRsaTool's private key or derived by GwAstpDhTool, a
 * decrypting Cipher is initialised, and the request is wrapped so that either the listed form
 * parameters or the whole body is decrypted.
 */
package com.gw.astp;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 服务器端请求解密过滤器
  	处理RSA/DH握手，并采用AES算法对加密的请求进行解密后放行
  	加解密算法可在客户端通过请求头进行相关设置
 */
public class GwAstpHttpServletFilter implements Filter {
	/**
	 * Header names shared by requests and responses; the same name can be read from the client and
	 * written back, e.g. X-Astp-Rsa-KeyId brings in the client's cached key id and returns the
	 * server's current one.
	 */
	public static String X_Astp_Version="X-Astp-Version";
	public static String X_Astp_Hand="X-Astp-Hand";
	public static String X_Astp_Hand_Type="X-Astp-Hand-Type";
	public static String X_Astp_Rsa_KeyId="X-Astp-Rsa-KeyId";
	public static String X_Astp_Rsa_Key="X-Astp-Rsa-Key";
	 
	public static String X_Astp_Dh_KeyId="X-Astp-Dh-KeyId";
	public static String X_Astp_Dh_Key="X-Astp-Dh-Key";
	
	public static String X_Astp_Verify_Key="X-Astp-Verify-Key";
	public static String X_Astp_Verify_Type="X-Astp-Verify-Type";
	
	public static String X_Astp_Aes_Key="X-Astp-Aes-Key";
	public static String X_Astp_KeyExchange_Type="X-Astp-KeyExchange-Type";
	public static String X_Astp_Rsa_Algorithm="X-Astp-Rsa-Algorithm";
	 
	public static String X_Astp_Aes_Algorithm="X-Astp-Aes-Algorithm";
	public static String X_Astp_Aes_SpecIv="X-Astp-Aes-SpecIv";
 
	public static String X_Astp_Crypto_Type="X-Astp-Crypto-Type";
	public static String X_Astp_Crypto_Parameters="X-Astp-Crypto-Parameters";
	
	
    
    
    /**
     * Both handshake digests below go through this accessor, so a subclass can override it to
     * supply another tool.
     */
    public GwAstpVerifyTool getAstpVerifyTool(){
    	return GwAstpVerifyTool.getTool();
    }
	
 
	public void doFilter(ServletRequest req, ServletResponse res,FilterChain filterChain) throws IOException,ServletException {
		HttpServletRequest request=(HttpServletRequest)req;
		HttpServletResponse response=(HttpServletResponse)res;
		// Secure requests skip all handshake and decryption handling.
		if(request.isSecure()){
			//如果是https的加密直接跳过
			filterChain.doFilter(request, response);
			return;
		}
		
		
		//只处理版本号为1.0的请求
		String _X_Astp_Verison=request.getHeader(X_Astp_Version);
		// A missing or different version header skips everything and sends the unwrapped request
		// to the chain.
		if("1.0".equals(_X_Astp_Verison) ){
			//返回客户端
			
			String hand=request.getHeader(X_Astp_Hand);
			if(hand!=null){//找到了握手方式
				// The handshake mode is matched case-insensitively, so GET and Get also mean get.
				hand=hand.toLowerCase();
				//握手类别 rsa dh
				String hand_type=request.getHeader(X_Astp_Hand_Type);
				// An absent or empty type defaults to RSA. A value that is neither RSA nor DH
				// after upper-casing sets neither flag, so no key or verify headers are written,
				// and get or post just returns an empty body.
				if(hand_type==null||"".equals(hand_type)){
					hand_type="RSA";//默认rsa
				}
				hand_type=hand_type.toUpperCase();
				boolean hand_type_rsa=hand_type.equals("RSA");
				boolean hand_type_dh=hand_type.equals("DH");
				
				// get always returns both the current id and the full public key of the chosen
				// type.
				if(hand.equals("get")){//无论怎样,有人请求公钥,那就必须返回
					if(hand_type_rsa){
						response.setHeader(X_Astp_Rsa_KeyId, GwAstpRsaTool.getRSAPublicKeyId());//rsa的id
						response.setHeader(X_Astp_Rsa_Key, GwAstpRsaTool.getRSAPublicKeyString());//rsa的key
					}else if(hand_type_dh){
						response.setHeader(X_Astp_Dh_KeyId, GwAstpDhTool.getPublicKeyId());//dh的id
						response.setHeader(X_Astp_Dh_Key, GwAstpDhTool.getPublicKeyString());//dh的key
					}
				}else if(hand.equals("post")){//可能需要协商(非同意不可)
					//首先更新客户端的公钥
					if(hand_type_rsa){
						// post always returns the server id but sends the key only when the
						// client's id differs; a missing header gives null, which never matches,
						// so the key is sent.
						String rkey=request.getHeader(X_Astp_Rsa_KeyId);//客户端保存的公钥id
						response.setHeader(X_Astp_Rsa_KeyId, GwAstpRsaTool.getRSAPublicKeyId());
						if(!GwAstpRsaTool.getRSAPublicKeyId().equals(rkey)){//代表nokey需要返回服务器station公钥
							response.setHeader(X_Astp_Rsa_Key, GwAstpRsaTool.getRSAPublicKeyString());
						}
					}else if(hand_type_dh){
						String rkey=request.getHeader(X_Astp_Dh_KeyId);//客户端保存的公钥id
						response.setHeader(X_Astp_Dh_KeyId, GwAstpDhTool.getPublicKeyId());//dh的id
						if(!GwAstpDhTool.getPublicKeyId().equals(rkey)){//代表nokey需要返回服务器station公钥
							response.setHeader(X_Astp_Dh_Key, GwAstpDhTool.getPublicKeyString());//dh的key
						}
					}
				}else if(hand.equals("head")){//仅仅是检测是否当前的公钥最新
					// head writes the id back only when it matches the client's, so the absence of
					// an id header in the response marks the client's key as stale.
					if(hand_type_rsa){
						String rkey=request.getHeader(X_Astp_Rsa_KeyId);//客户端保存的公钥id
						if(GwAstpRsaTool.getRSAPublicKeyId().equals(rkey)){
							response.setHeader(X_Astp_Rsa_KeyId, GwAstpRsaTool.getRSAPublicKeyId());//保持一致就ok
						}
					}else if(hand_type_dh){
						String rkey=request.getHeader(X_Astp_Dh_KeyId);//客户端保存的公钥id
						if(GwAstpDhTool.getPublicKeyId().equals(rkey)){
							response.setHeader(X_Astp_Dh_KeyId, GwAstpDhTool.getPublicKeyId());//保持一致就ok
						}
					}
				}
 
				
				// The verify headers are written for every RSA or DH handshake, as a digest of the
				// full public key string with type codebook64, even when the key itself was not
				// sent.
				if(hand_type_rsa){
					response.setHeader(X_Astp_Verify_Type, "codebook64");
					response.setHeader(X_Astp_Verify_Key, this.getAstpVerifyTool().digestString(GwAstpRsaTool.getRSAPublicKeyString()));
				}else if(hand_type_dh){
					response.setHeader(X_Astp_Verify_Type, "codebook64");
					response.setHeader(X_Astp_Verify_Key, this.getAstpVerifyTool().digestString(GwAstpDhTool.getPublicKeyString()));
				}
				

				//握手之后不需要继续往下面执行
				//除非是head我可以选择继续执行下面的操作
				if(!hand.equals("head")){
					// get and post end here with an empty body. head falls through, so the same
					// request can also be a normal or encrypted call.
					response.getWriter().write("");
					response.getWriter().flush();
					return;
				}
			}
			
			// Without a crypto type header, the request goes to the chain unchanged.
			String astp_crypto_type=request.getHeader(X_Astp_Crypto_Type);

			if(astp_crypto_type!=null){//请求处于加密状态
				astp_crypto_type=astp_crypto_type.toUpperCase();
				// The crypto type is compared upper-cased, so aes also works; any other type
				// throws GwAstpException.
				if(astp_crypto_type.equals("AES")){
					//目前只支持AES算法
					//1.取得AES密钥
					String aes_key=request.getHeader(X_Astp_Aes_Key);
					
					//2.按密钥交换方式取得AES密码
					//RSA模式下aeskey由rsa公钥加密，用服务器私钥解密
					
					
					String X_Astp_KeyExchange_Type_V=request.getHeader(X_Astp_KeyExchange_Type);
					// The key exchange type defaults to RSA, in the same way as the handshake
					// type.
					if(X_Astp_KeyExchange_Type_V==null || "".equals(X_Astp_KeyExchange_Type_V)){
						X_Astp_KeyExchange_Type_V="RSA";//默认rsa
					}
					X_Astp_KeyExchange_Type_V=X_Astp_KeyExchange_Type_V.toUpperCase();
					
					byte[] aes_key_d=null;
					if(X_Astp_KeyExchange_Type_V.equals("RSA")){
						String rkey=request.getHeader(X_Astp_Rsa_KeyId);
						// In RSA mode the client must name the server's current key id; a missing
						// or old id throws before any decryption is tried.
						if(GwAstpRsaTool.getRSAPublicKeyId().equals(rkey)==false){
							//密钥不对无法解密
							throw new GwAstpException("\u516c\u94a5\u4fe1\u606f\u9519\u8bef");
						}
						try {
							// The header holds Base64 of the RSA-encrypted AES key, and an absent
							// or empty algorithm header means RSA/ECB/PKCS1Padding. Any failure,
							// including a missing X-Astp-Aes-Key header, is rethrown as
							// GwAstpException.
							aes_key_d=GwAstpRsaTool.decryptByPrivateKey(aes_key,request.getHeader(X_Astp_Rsa_Algorithm));
						} catch (Exception e) {
							throw new GwAstpException("\u89e3\u5bc6aes\u5bc6\u94a5\u53d1\u751f\u9519\u8bef",e);
						}
					}else if(X_Astp_KeyExchange_Type_V.equals("DH")){
						String dh_Client_PublicKey=request.getHeader(X_Astp_Dh_Key);
						if(dh_Client_PublicKey==null || "".equals(dh_Client_PublicKey) ){
							throw new GwAstpException("\u5bc6\u94a5\u4ea4\u6362\u6a21\u5f0f\u4e3aDH\u60c5\u51b5\u4e0b\u7f3a\u5c11X-Astp-Dh-Key\u53c2\u6570");
						}
						// In DH mode no key id is checked; the AES key bytes come from
						// GwAstpDhTool using the client's public key header.
						aes_key_d=GwAstpDhTool.getSecretKey(dh_Client_PublicKey, "AES");
					}else{
						throw new GwAstpException("\u9519\u8bef\u7684\u5bc6\u94a5\u4ea4\u6362\u65b9\u5f0f\uff1a" + X_Astp_KeyExchange_Type_V);
					}
					
					
					Cipher cipher=null;
					String algorithm=request.getHeader(X_Astp_Aes_Algorithm);
					if(algorithm==null || "".equals(algorithm)){
						// Under the default NoPadding mode the encrypted data must be a whole
						// number of 16-byte blocks, or doFinal fails later.
						algorithm="AES/CBC/NoPadding";//默认是"AES/CBC/NoPadding"模式
					}
					
					try {
						// An unknown transformation string becomes a GwAstpException that names
						// the rejected value.
						cipher=Cipher.getInstance(algorithm);
					} catch (Exception e) {
						throw new GwAstpException(X_Astp_Aes_Algorithm + " \u8bbe\u7f6e\u9519\u8bef:" + algorithm,e);
					}
				 
		            // SecretKeySpec does not check the AES key length; a length other than 16, 24
		            // or 32 bytes is rejected by init below as InvalidKeyException.
		            SecretKeySpec keyspec = new SecretKeySpec(aes_key_d, "AES");//转化为密钥对象）进行解密
					try{
						IvParameterSpec ivspec=null;
						String iv=request.getHeader(X_Astp_Aes_SpecIv);
						if(iv!=null){//有偏移量的模式		
			            	// The IV text becomes bytes one byte per character, so CBC needs
			            	// exactly 16 characters; any other length fails init with
			            	// InvalidAlgorithmParameterException. Without the header, a mode that
			            	// needs an IV, such as CBC, fails init instead.
			            	ivspec=new IvParameterSpec(iv.getBytes(GwAstpRsaTool.charset));
			            	  //***********重点，需要用初始化向量初始化解密器
			            	cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
						}else{//无偏移量的模式
							//初始化解密器
							cipher.init(Cipher.DECRYPT_MODE, keyspec);
						}
					}catch (InvalidKeyException e) {
						throw new GwAstpException("AES\u5bc6\u94a5\u6709\u8bef\u521d\u59cb\u5316\u89e3\u5bc6\u5668\u53d1\u751f\u9519\u8bef",e);
					} catch (InvalidAlgorithmParameterException e) {
						throw new GwAstpException("AES\u504f\u79fb\u91cf\u53c2\u6570\u6709\u8bef\u521d\u59cb\u5316\u89e3\u5bc6\u5668\u53d1\u751f\u9519\u8bef",e);
					}



					

					//用解密器包装请求
					String en_parameters=request.getHeader(X_Astp_Crypto_Parameters);
					// The header is a comma-separated list of names, e.g. "a,b" decrypts only
					// parameters a and b. Without it the whole body is decrypted. Either wrapper
					// decrypts at once in its constructor, so decryption errors surface here.
					if(en_parameters!=null){//需要对请求参数解密
						//表单加密模式
						request =new GwAstpParameterRequestWrapper(request ,cipher,en_parameters.split(","));
					}else{
						//数据流加密模式，也就是json，xml这样的加密模式
						request =new GwAstpInputStreamRequestWrapper(request ,cipher);
					}
					
	 
				}else{
					throw new GwAstpException("\u76ee\u524d\u670d\u52a1\u5668\u7aef\u53ea\u652f\u6301AES\u52a0\u5bc6");
				}
		
				
				

				
				
			}
			


		}
		
		
		// Receives the original request, or the decrypting wrapper when the request was encrypted.
		filterChain.doFilter(request, response);
	}


 

}
