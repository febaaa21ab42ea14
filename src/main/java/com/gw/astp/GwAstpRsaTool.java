/*
 * Keeps one RSA key pair per class load, created lazily at 2048 bits, and offers it as Base64
 * strings, a random id, and encrypt and decrypt helpers. The pair, key strings and id are cached
 * in static fields behind synchronized getters, so all callers share the same values. Each crypto
 * call rebuilds the key object from the cached Base64 text. It uses RSA/ECB/PKCS1Padding unless a
 * transformation is given, and exchanges ciphertext as Base64 text.
 */
package com.gw.astp;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * 
 * 
   这是RSA工具类，用于处理RSA编码或者加密
 * 
 *
 */
public class GwAstpRsaTool  {
	 
	/**
	 * Set on first use; this class never replaces it.
	 */
	private static KeyPair keyPair;
	private static String algorithm="RSA";
	public final static String cipher_algorithm="RSA/ECB/PKCS1Padding";
	/**
	 * ISO-8859-1 maps each character 0 to 255 to one byte, so Base64 text and bytes convert in
	 * both directions without loss.
	 */
	public final static Charset charset=Charset.forName("ISO-8859-1");
	
	public static synchronized KeyPair getKeyPair(){
		// Synchronized, so concurrent first calls create only one pair.
		if(keyPair==null){
			
			KeyPairGenerator keyPairGenerator = null;
			//密钥对生成器
			        try {
						keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
					} catch (NoSuchAlgorithmException e) {
						new RuntimeException(e);
					}
			        keyPairGenerator.initialize(2048);
			        keyPair = keyPairGenerator.generateKeyPair();
		}
		return keyPair;
	}
	
 
	private static String publicKeyString=null;
	private static String publicKeyId=null;
	/**
	 * 字符串类型的公钥信息
	 * @return
	 */
	public static synchronized String getRSAPublicKeyString(){
		if(publicKeyString==null){
			publicKeyString=new String(GwAstpBase64Tool.encodeBase64(getKeyPair().getPublic().getEncoded()),charset);
		}
		return publicKeyString;
	} 
	
	
	/**
	 * 获取RSA公钥唯一标记码，一次启动过程永远只有一个
	 * @return
	 */
	public static synchronized String getRSAPublicKeyId(){
		if(publicKeyId == null){
			// A random UUID with its dashes removed gives 32 hex characters, unrelated to the key
			// content.
			publicKeyId = UUID.randomUUID().toString().replace("-", "") ;
		}
		return publicKeyId;
	}
	
 
	/**
	 * ISO-8859-1转化之后的二进制公钥流
	 * @return
	 */
	public static byte[] getRSAPublicKeyEncode(){
		// Turns the cached Base64 string back into the X.509 bytes that KeyFactory expects.
		return GwAstpBase64Tool.decodeBase64( getRSAPublicKeyString().getBytes(charset) );
	} 
	
	
	
	private static String privateKeyString=null;
	/**
	 * 字符串类型的私钥信息,不要输出到客户端
	 * @return
	 */
	public static synchronized String getRSAPrivateKeyString(){
		if(privateKeyString==null){
			// PKCS#8 bytes of the private key, Base64-encoded like the public key.
			privateKeyString=new String(GwAstpBase64Tool.encodeBase64( getKeyPair().getPrivate().getEncoded() ),charset);
		}
		return privateKeyString;
	} 
	
	

	/**
	 * ISO-8859-1转化之后的二进制私钥流
	 * @return
	 */
	public static byte[] getRSAPrivateKeyEncode(){
		return GwAstpBase64Tool.decodeBase64( getRSAPrivateKeyString().getBytes(charset) );
	}

	/**
	 * null or empty selects RSA/ECB/PKCS1Padding, e.g. decryptByPrivateKey(x, null) uses that
	 * padding.
	 */
	private static String cipherAlgorithm(String transformation) {
		if(transformation==null||transformation.equals("")){
			return cipher_algorithm;
		}else{
			return transformation;
		}
	}
	
	
	/**
	 * With PKCS1 padding and a 2048-bit key, src can be at most 256 - 11 = 245 bytes.
	 */
	public static String encryptByPublicKey(byte[] src,String transformation)throws Exception {
		//通过X509编码的Key指令获得公钥对象
		X509EncodedKeySpec x509KeySpec=new X509EncodedKeySpec(getRSAPublicKeyEncode());
		
		
		KeyFactory keyFactory=KeyFactory.getInstance(algorithm);
		PublicKey publicKey=keyFactory.generatePublic(x509KeySpec);
		
		Cipher cipher = Cipher.getInstance(cipherAlgorithm(transformation));
		
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		byte[]result=cipher.doFinal(src);
		
        result=GwAstpBase64Tool.encodeBase64(result);
        return new String(result,charset);
		
	}

	
	
	/**
	 * Reverses encryptByPublicKey: src is Base64 text and the result is the raw plaintext, e.g.
	 * the AES key bytes the filter needs.
	 */
	public static byte[] decryptByPrivateKey(String src,String transformation)throws Exception {
		//通过PKCS#8编码的Key指令获得私钥对象
		PKCS8EncodedKeySpec pKCS8KeySpec=new PKCS8EncodedKeySpec(getRSAPrivateKeyEncode());
		
		KeyFactory keyFactory=KeyFactory.getInstance(algorithm);
		PrivateKey privateKey=keyFactory.generatePrivate(pKCS8KeySpec);
		
		Cipher cipher = Cipher.getInstance(cipherAlgorithm(transformation));
		cipher.init(Cipher.DECRYPT_MODE, privateKey);

		
		byte[] bts=GwAstpBase64Tool.decodeBase64(   src.getBytes(charset)   );

		// Hex text with two characters per decoded byte, which the parser below turns back into
		// bytes.
		String str16=  HexUtil.byteToHex(bts);
		
		System.out.println("\u53ef\u80fd\u662f\u4e2a16\u8fdb\u5236\u7684\u5b57\u7b26\u4e32\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a" + str16);
		
		  
		
		return cipher.doFinal(hexStringToBytes(str16));
	}
	
	/**
	 * Each pair of hex characters becomes one byte, so "1F" gives 0x1F. Lowercase is accepted
	 * through upper-casing, and an odd trailing character is dropped.
	 */
	private static byte[] hexStringToBytes(String hexString) {
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}
	
	private static byte charToByte(char c) {
		// The position in the digit string is the nibble value, e.g. 'C' gives 12.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
	
	/**
	 * 私钥加密，结果为ISO-8859-1字符集的base64字符串
	 * transformation为空时采用RSA/ECB/PKCS1Padding
	*/
	public static String encryptByPrivateKey(byte[] src,String transformation)throws Exception{
		//通过PKCS#8编码的Key指令获得私钥对象
		PKCS8EncodedKeySpec pKCS8KeySpec=new PKCS8EncodedKeySpec(getRSAPrivateKeyEncode());

		
		
		KeyFactory keyFactory=KeyFactory.getInstance(algorithm);
		PrivateKey privateKey=keyFactory.generatePrivate(pKCS8KeySpec);
		
		Cipher cipher = Cipher.getInstance(cipherAlgorithm(transformation));
		cipher.init(Cipher.ENCRYPT_MODE, privateKey);
		// The output is one RSA block, 256 bytes for the 2048-bit key, before Base64 encoding.
		byte[]result=cipher.doFinal(src);
		
		result=GwAstpBase64Tool.encodeBase64(result); 
		return new String(result,charset);
	}
	
	/**
	 * 用公钥解密encryptByPrivateKey加密之后的数据
	*/
	public static byte[] decryptByPublicKey(String src,String transformation)throws Exception{
		//通过X509编码的Key指令获得公钥对象
		X509EncodedKeySpec x509KeySpec=new X509EncodedKeySpec(getRSAPublicKeyEncode());
		
		
		KeyFactory keyFactory=KeyFactory.getInstance(algorithm);
		PublicKey publicKey=keyFactory.generatePublic(x509KeySpec);
		
		Cipher cipher = Cipher.getInstance(cipherAlgorithm(transformation));
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		
		
		
		// Takes Base64 text from encryptByPrivateKey and decrypts the decoded bytes directly.
		return cipher.doFinal(GwAstpBase64Tool.decodeBase64(   src.getBytes(charset)   ));
	}

	public static void main(String[] args) throws Exception {
		
		  
		
	}
}
