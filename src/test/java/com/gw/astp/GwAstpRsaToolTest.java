package com.gw.astp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class GwAstpRsaToolTest {

	@Test
	public void publicKeyEncryptPrivateKeyDecrypt() throws Exception {
		byte[] src="aes-key-0123456789".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(src, GwAstpRsaTool.decryptByPrivateKey(GwAstpRsaTool.encryptByPublicKey(src, null), null));
		String oaep="RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
		assertArrayEquals(src, GwAstpRsaTool.decryptByPrivateKey(GwAstpRsaTool.encryptByPublicKey(src, oaep), oaep));
	}

	@Test
	public void privateKeyEncryptPublicKeyDecrypt() throws Exception {
		byte[] src="signed".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(src, GwAstpRsaTool.decryptByPublicKey(GwAstpRsaTool.encryptByPrivateKey(src, ""), ""));
		//无填充模式：一整块数据，首字节为0以小于模数
		byte[] block=new byte[128];
		Arrays.fill(block, 1, 128, (byte) 'a');
		String none="RSA/ECB/NoPadding";
		assertArrayEquals(block, GwAstpRsaTool.decryptByPublicKey(GwAstpRsaTool.encryptByPrivateKey(block, none), none));
	}
}
