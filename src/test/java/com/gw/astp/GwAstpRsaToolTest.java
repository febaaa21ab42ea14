/*
 * Tests GwAstpRsaTool's lazily created key pair. Before any test, eight threads released together
 * by one latch fetch the public or private key string and then the key id, and every one must see
 * the same id. The tests then round-trip data through public-key encryption with private-key
 * decryption, and the reverse, passing null, an empty string or an explicit transformation.
 */
package com.gw.astp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class GwAstpRsaToolTest {

	/** 启动后多个请求同时首次取公钥、私钥和id(本测试类在单独的JVM中运行) */
	@BeforeAll
	public static void concurrentFirstUse() throws Exception {
		ExecutorService pool=Executors.newFixedThreadPool(8);
		CountDownLatch go=new CountDownLatch(1);
		List<Future<String>> ids=new ArrayList<Future<String>>();
		for(int i=0;i<8;i++){
			// Even indexes fetch the public key and odd ones the private key, so both lazy paths
			// race on first use.
			final boolean publicKey=i%2==0;
			ids.add(pool.submit(() -> {
				// Each task waits here until countDown, so the first calls overlap instead of
				// running one after another.
				go.await();
				if(publicKey){
					GwAstpRsaTool.getRSAPublicKeyString();
				}else{
					GwAstpRsaTool.getRSAPrivateKeyString();
				}
				return GwAstpRsaTool.getRSAPublicKeyId();
			}));
		}
		go.countDown();
		for(Future<String> id:ids){
			assertEquals(GwAstpRsaTool.getRSAPublicKeyId(), id.get());
		}
		pool.shutdown();
	}

	@Test
	public void publicKeyEncryptPrivateKeyDecrypt() throws Exception {
		byte[] src="aes-key-0123456789".getBytes(StandardCharsets.UTF_8);
		// The null round trip and the OAEP round trip must each return the original 18 bytes.
		assertArrayEquals(src, GwAstpRsaTool.decryptByPrivateKey(GwAstpRsaTool.encryptByPublicKey(src, null), null));
		String oaep="RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
		assertArrayEquals(src, GwAstpRsaTool.decryptByPrivateKey(GwAstpRsaTool.encryptByPublicKey(src, oaep), oaep));
	}

	@Test
	public void privateKeyEncryptPublicKeyDecrypt() throws Exception {
		byte[] src="signed".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(src, GwAstpRsaTool.decryptByPublicKey(GwAstpRsaTool.encryptByPrivateKey(src, ""), ""));
		//无填充模式：一整块数据(2048位密钥为256字节)，首字节为0以小于模数
		byte[] block=new byte[256];
		// Byte 0 stays zero and the other 255 bytes are 'a'; with no padding, all 256 bytes must
		// come back exactly.
		Arrays.fill(block, 1, block.length, (byte) 'a');
		String none="RSA/ECB/NoPadding";
		assertArrayEquals(block, GwAstpRsaTool.decryptByPublicKey(GwAstpRsaTool.encryptByPrivateKey(block, none), none));
	}
}
