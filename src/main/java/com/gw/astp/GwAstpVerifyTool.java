/*
 * Produces the value a client checks a received public key against: the Base64 text of the SHA-256
 * digest of the key string. A lazily created shared instance is handed out by getTool.
 */
package com.gw.astp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 公钥校验工具类
 * 对公钥字符串做SHA-256摘要，并以Base64的64个字符(codebook64)输出，供客户端核对收到的公钥
 */
public class GwAstpVerifyTool {

	private static GwAstpVerifyTool tool;

	public static GwAstpVerifyTool getTool(){
		if(tool==null){
			tool=new GwAstpVerifyTool();
		}
		return tool;
	}

	/**
	 * 按GwAstpRsaTool.charset取得字符串的字节，计算SHA-256摘要后进行Base64编码
	 */
	public String digestString(String src){
		try {
			MessageDigest digest=MessageDigest.getInstance("SHA-256");
			// SHA-256 yields 32 bytes, so the encoded result is always 44 Base64 characters.
			byte[] result=digest.digest(src.getBytes(GwAstpRsaTool.charset));
			return new String(GwAstpBase64Tool.encodeBase64(result),GwAstpRsaTool.charset);
		} catch (NoSuchAlgorithmException e) {
			throw new GwAstpException("SHA-256", e);
		}
	}
}
