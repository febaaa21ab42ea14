/*
 * End-to-end tests that start the example server on a free port and talk to the filter over
 * HTTP/1.1. They act as a client that knows only what the handshake response headers give it.
 * Helpers build handshake requests, fetch the server's RSA public key and id, RSA-encrypt a fixed
 * AES key and AES-encrypt payloads. The tests check handshake headers, encrypted bodies and form
 * parameters, DH key agreement, requests left untouched, and requests that must fail with status
 * 500. One server and client serve all tests, and the server is stopped after the last test.
 */
package com.gw.astp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 通过HTTP测试过滤器：客户端只用握手返回的响应头构造密钥
 */
public class GwAstpHttpServletFilterTest {

	/**
	 * The fixed 16-byte CBC IV, sent as text in X-Astp-Aes-SpecIv and used as bytes for
	 * encryption.
	 */
	private static final String IV="0123456789abcdef";
	/**
	 * Sixteen ASCII bytes, so the client encrypts with AES-128; the server only receives this key
	 * RSA-encrypted in X-Astp-Aes-Key.
	 */
	private static final byte[] AES_KEY="astp-aes-key-128".getBytes(StandardCharsets.ISO_8859_1);
	private static Server server;
	private static URI uri;
	private static final HttpClient client=HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@BeforeAll
	public static void start() throws Exception {
		server=GwAstpExampleServer.start(0);
		uri=URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/echo");
	}

	@AfterAll
	public static void stop() throws Exception {
		server.stop();
	}

	/** 发送请求，headers为成对的名称与值 */
	private static HttpResponse<String> send(byte[] body, String... headers) throws Exception {
		// Every request is a POST with a text/plain default; setHeader replaces rather than adds,
		// so a Content-Type pair in headers overrides that default.
		HttpRequest.Builder builder=HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofByteArray(body)).header("Content-Type", "text/plain");
		for(int i=0;i<headers.length;i+=2){
			builder.setHeader(headers[i], headers[i+1]);
		}
		return client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	private static HttpResponse<String> hand(String hand, String type, String... headers) throws Exception {
		// The three handshake pairs fill slots 0 to 5, and copyOf leaves nulls behind them for
		// arraycopy to fill with the extra pairs. The ping body shows whether the request reached
		// the echo servlet.
		String[] all=Arrays.copyOf(new String[]{"X-Astp-Version", "1.0", "X-Astp-Hand", hand, "X-Astp-Hand-Type", type}, 6 + headers.length);
		System.arraycopy(headers, 0, all, 6, headers.length);
		return send("ping".getBytes(), all);
	}

	private static String header(HttpResponse<?> response, String name) {
		return response.headers().firstValue(name).orElse(null);
	}

	private static String rsaEncryptedAesKey() throws Exception {
		// An empty handshake type is expected to answer with the RSA key, as rsaHandshakeGet
		// checks.
		String key=header(hand("get", ""), "X-Astp-Rsa-Key");
		Cipher cipher=Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
		// PKCS#1 v1.5 encryption of the 16-byte AES key, Base64 encoded for the X-Astp-Aes-Key
		// header.
		return Base64.getEncoder().encodeToString(cipher.doFinal(AES_KEY));
	}

	private static String rsaKeyId() throws Exception {
		return header(hand("get", "RSA"), "X-Astp-Rsa-KeyId");
	}

	private static byte[] aes(String algorithm, byte[] key, byte[] data) throws Exception {
		Cipher cipher=Cipher.getInstance(algorithm);
		// CBC needs the shared IV; ECB takes none.
		if(algorithm.contains("CBC")){
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV.getBytes(StandardCharsets.ISO_8859_1)));
		}else{
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		}
		return cipher.doFinal(data);
	}

	private static void assertHandshake(HttpResponse<String> response, String keyHeader) throws Exception {
		String key=header(response, keyHeader);
		// The verify key must be the Base64 SHA-256 of the key header's ISO-8859-1 bytes, as
		// GwAstpVerifyTool computes it. An empty body shows the handshake was answered without the
		// echo servlet, which would have written ping.
		byte[] digest=MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("codebook64", header(response, "X-Astp-Verify-Type"));
		assertEquals(Base64.getEncoder().encodeToString(digest), header(response, "X-Astp-Verify-Key"));
		assertEquals("", response.body());
	}

	@Test
	public void rsaHandshakeGet() throws Exception {
		HttpResponse<String> response=hand("get", "");
		assertEquals(32, header(response, "X-Astp-Rsa-KeyId").length());
		assertHandshake(response, "X-Astp-Rsa-Key");
	}

	@Test
	public void dhHandshakeGet() throws Exception {
		HttpResponse<String> response=hand("GET", "dh");
		// A DH id is a dashless UUID, 36 - 4 = 32 characters; the mixed-case GET and dh values are
		// expected to be accepted.
		assertEquals(32, header(response, "X-Astp-Dh-KeyId").length());
		assertHandshake(response, "X-Astp-Dh-Key");
	}

	@Test
	public void handshakePostSendsKeyOnlyForStaleId() throws Exception {
		String rsaId=rsaKeyId();
		String dhId=header(hand("get", "DH"), "X-Astp-Dh-KeyId");
		// A POST handshake with the current id echoes the id but omits the key, while any other id
		// gets the key and its verify headers again.
		HttpResponse<String> current=hand("post", "RSA", "X-Astp-Rsa-KeyId", rsaId);
		assertEquals(rsaId, header(current, "X-Astp-Rsa-KeyId"));
		assertNull(header(current, "X-Astp-Rsa-Key"));
		HttpResponse<String> stale=hand("post", "RSA", "X-Astp-Rsa-KeyId", "stale");
		assertEquals(rsaId, header(stale, "X-Astp-Rsa-KeyId"));
		assertHandshake(stale, "X-Astp-Rsa-Key");
		assertNull(header(hand("post", "DH", "X-Astp-Dh-KeyId", dhId), "X-Astp-Dh-Key"));
		assertHandshake(hand("post", "DH", "X-Astp-Dh-KeyId", "stale"), "X-Astp-Dh-Key");
	}

	@Test
	public void handshakeHeadGoesOnToApplication() throws Exception {
		String rsaId=rsaKeyId();
		// A HEAD handshake still lets the request reach the echo servlet, so ping comes back; the
		// id header returns for a current RSA id and is absent for a stale DH id.
		HttpResponse<String> current=hand("head", "RSA", "X-Astp-Rsa-KeyId", rsaId);
		assertEquals(rsaId, header(current, "X-Astp-Rsa-KeyId"));
		assertEquals("ping", current.body());
		HttpResponse<String> stale=hand("head", "DH", "X-Astp-Dh-KeyId", "stale");
		assertNull(header(stale, "X-Astp-Dh-KeyId"));
		assertEquals("ping", stale.body());
	}

	@Test
	public void rsaEncryptedBody() throws Exception {
		// The JSON is 17 UTF-8 bytes, with each Chinese character taking three, and 15 spaces
		// bring it to 32 bytes, or two blocks; the spaces are expected back unchanged.
		String plain="{\"name\":\"安全\"}               ";//UTF-8补齐到16字节的整数倍
		// No X-Astp-Aes-Algorithm is sent, so the filter is expected to decrypt with CBC, no
		// padding and the IV from X-Astp-Aes-SpecIv. The charset lets the servlet read the result
		// as UTF-8.
		HttpResponse<String> response=send(aes("AES/CBC/NoPadding", AES_KEY, plain.getBytes(StandardCharsets.UTF_8)),
				"Content-Type", "text/plain; charset=UTF-8", "X-Astp-Version", "1.0", "X-Astp-Crypto-Type", "AES", "X-Astp-Rsa-KeyId", rsaKeyId(),
				"X-Astp-Aes-Key", rsaEncryptedAesKey(), "X-Astp-Aes-SpecIv", IV);
		assertEquals(200, response.statusCode());
		assertEquals(plain, response.body());
	}

	@Test
	public void encryptedParameters() throws Exception {
		String ecb="AES/ECB/PKCS5Padding";
		StringBuilder form=new StringBuilder("c=plain");
		for(String[] p:new String[][]{{"a", "x1"}, {"a", "x2"}, {"b", "y"}}){
			// Each value is encrypted on its own, Base64 encoded, then URL encoded because Base64
			// text may contain +, / and =.
			String value=Base64.getEncoder().encodeToString(aes(ecb, AES_KEY, p[1].getBytes(StandardCharsets.UTF_8)));
			form.append('&').append(p[0]).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
		}
		// Only names listed in X-Astp-Crypto-Parameters are decrypted, so c stays plain; the
		// lower-case crypto type aes is expected to be accepted.
		HttpResponse<String> response=send(form.toString().getBytes(StandardCharsets.UTF_8),
				"Content-Type", "application/x-www-form-urlencoded", "X-Astp-Version", "1.0", "X-Astp-Crypto-Type", "aes",
				"X-Astp-Rsa-KeyId", rsaKeyId(), "X-Astp-Aes-Key", rsaEncryptedAesKey(),
				"X-Astp-Aes-Algorithm", ecb, "X-Astp-Crypto-Parameters", "a,b");
		// Parameter map order is not fixed, so lines are checked with contains; the two a values
		// come back joined by a comma.
		assertTrue(response.body().contains("a=x1,x2\n"), response.body());
		assertTrue(response.body().contains("b=y\n"), response.body());
		assertTrue(response.body().contains("c=plain\n"), response.body());
	}

	@Test
	public void dhKeyExchange() throws Exception {
		String serverKey=header(hand("get", "DH"), "X-Astp-Dh-Key");
		DHPublicKey serverPublic=(DHPublicKey) KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(serverKey)));
		KeyPairGenerator generator=KeyPairGenerator.getInstance("DH");
		// The client pair must use the server's DH group parameters, or the key agreement fails.
		generator.initialize(serverPublic.getParams());
		KeyPair clientPair=generator.generateKeyPair();
		KeyAgreement agreement=KeyAgreement.getInstance("DH");
		agreement.init(clientPair.getPrivate());
		agreement.doPhase(serverPublic, true);
		// Keeping the first 32 bytes mirrors GwAstpDhTool.getSecretKey, so both sides hold the
		// same AES-256 key.
		byte[] key=Arrays.copyOf(agreement.generateSecret(), 32);

		// The client's public key travels in X-Astp-Dh-Key, and no RSA id or AES key header is
		// needed.
		HttpResponse<String> response=send(aes("AES/ECB/PKCS5Padding", key, "dh body".getBytes(StandardCharsets.UTF_8)),
				"X-Astp-Version", "1.0", "X-Astp-Crypto-Type", "AES", "X-Astp-KeyExchange-Type", "DH",
				"X-Astp-Dh-Key", Base64.getEncoder().encodeToString(clientPair.getPublic().getEncoded()),
				"X-Astp-Aes-Algorithm", "AES/ECB/PKCS5Padding");
		assertEquals("dh body", response.body());
	}

	@Test
	public void letThroughUntouched() throws Exception {
		// With X-Forwarded-Proto https the request counts as secure, and the five-byte body, not a
		// whole AES block, is expected back untouched. Version 2.0 gets neither decryption nor
		// handshake headers.
		assertEquals("plain", send("plain".getBytes(), "X-Forwarded-Proto", "https", "X-Astp-Version", "1.0", "X-Astp-Crypto-Type", "AES").body());
		HttpResponse<String> other=send("plain".getBytes(), "X-Astp-Version", "2.0", "X-Astp-Hand", "get", "X-Astp-Crypto-Type", "AES");
		assertEquals("plain", other.body());
		assertFalse(other.headers().firstValue("X-Astp-Rsa-Key").isPresent());
	}

	@Test
	public void refused() throws Exception {
		String rsaId=rsaKeyId();
		String aesKey=rsaEncryptedAesKey();
		// In order: a stale RSA id, DH without a client key, ECDH, a DES crypto type, and an
		// unknown cipher mode.
		String[][] cases={
				{"X-Astp-Crypto-Type", "AES", "X-Astp-Rsa-KeyId", "stale", "X-Astp-Aes-Key", aesKey},
				{"X-Astp-Crypto-Type", "AES", "X-Astp-KeyExchange-Type", "DH"},
				{"X-Astp-Crypto-Type", "AES", "X-Astp-KeyExchange-Type", "ECDH"},
				{"X-Astp-Crypto-Type", "DES", "X-Astp-Rsa-KeyId", rsaId, "X-Astp-Aes-Key", aesKey},
				{"X-Astp-Crypto-Type", "AES", "X-Astp-Rsa-KeyId", rsaId, "X-Astp-Aes-Key", aesKey, "X-Astp-Aes-Algorithm", "AES/XYZ/NoPadding"},
		};
		for(String[] headers:cases){
			String[] all=Arrays.copyOf(headers, headers.length + 2);
			all[headers.length]="X-Astp-Version";
			all[headers.length + 1]="1.0";
			// Sixteen zero bytes make exactly one AES block; the joined headers name the failing
			// case in the assertion message.
			HttpResponse<String> response=send(new byte[16], all);
			assertEquals(500, response.statusCode(), String.join(" ", headers));
		}
	}
}
