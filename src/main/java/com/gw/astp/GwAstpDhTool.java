/*
 * Keeps one lazily created 2048-bit Diffie-Hellman key pair and a random id for the life of the
 * JVM, publishes the public key as Base64 text of its X.509 encoding, and derives an AES key from
 * a client's Base64 public key. getKeyPair, getPublicKeyId and getPublicKeyString synchronize on
 * the class, so concurrent first calls create each value once. getSecretKey reuses the same server
 * private key for every client.
 */
package com.gw.astp;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.KeyAgreement;

/**
 * 
   这是DH工具类，用于DH密钥交换
   服务器一次启动过程只有一个DH密钥对
 *
 */
public class GwAstpDhTool {

	/**
	 * Created on the first getKeyPair call and never replaced afterwards.
	 */
	private static KeyPair keyPair;
	private static String algorithm="DH";

	public static synchronized KeyPair getKeyPair(){
		if(keyPair==null){
			//密钥对生成器
			try {
				KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
				// Generating 2048-bit DH parameters is slow, which is why the pair is cached
				// rather than made per request.
				keyPairGenerator.initialize(2048);
				keyPair = keyPairGenerator.generateKeyPair();
			} catch (NoSuchAlgorithmException e) {
				throw new GwAstpException(algorithm, e);
			}
		}
		return keyPair;
	}

	private static String publicKeyString=null;
	private static String publicKeyId=null;

	/**
	 * 获取DH公钥唯一标记码，一次启动过程永远只有一个
	 * @return
	 */
	public static synchronized String getPublicKeyId(){
		if(publicKeyId == null){
			// A UUID is 36 characters; removing its four dashes leaves 32 hex characters.
			publicKeyId = UUID.randomUUID().toString().replace("-", "") ;
		}
		return publicKeyId;
	}

	/**
	 * 字符串类型的公钥信息(X.509编码的base64字符串，ISO-8859-1字符集)
	 * @return
	 */
	public static synchronized String getPublicKeyString(){
		if(publicKeyString==null){
			publicKeyString=new String(GwAstpBase64Tool.encodeBase64(getKeyPair().getPublic().getEncoded()),GwAstpRsaTool.charset);
		}
		return publicKeyString;
	}

	/**
	 * 用客户端公钥与服务器私钥协商出密钥
	 * algorithm为AES时取协商结果的前32个字节
	 */
	public static byte[] getSecretKey(String clientPublicKey,String algorithm){
		// Only the exact, case-sensitive name AES is accepted; anything else fails before any key
		// work.
		if(!"AES".equals(algorithm)){
			throw new GwAstpException(algorithm);
		}
		try {
			X509EncodedKeySpec x509KeySpec=new X509EncodedKeySpec(GwAstpBase64Tool.decodeBase64(clientPublicKey.getBytes(GwAstpRsaTool.charset)));
			PublicKey publicKey=KeyFactory.getInstance(GwAstpDhTool.algorithm).generatePublic(x509KeySpec);
			KeyAgreement keyAgreement=KeyAgreement.getInstance(GwAstpDhTool.algorithm);
			keyAgreement.init(getKeyPair().getPrivate());
			keyAgreement.doPhase(publicKey, true);
			// A 2048-bit group gives a 256-byte shared secret, and its first 32 bytes become a
			// 256-bit AES key.
			return Arrays.copyOf(keyAgreement.generateSecret(), 32);
		} catch (Exception e) {
			// Bad Base64, a malformed key or a key from another group all end up here, with the DH
			// key header constant as the message.
			throw new GwAstpException(GwAstpHttpServletFilter.X_Astp_Dh_Key, e);
		}
	}
}
