/*
 * Wraps a request whose whole body is encrypted. The constructor reads the original body to its
 * end, decrypts it in a single doFinal with the given initialised cipher, and keeps the plaintext.
 * getInputStream and getReader then serve that plaintext instead of the original stream.
 */
package com.gw.astp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
  对请求体进行解密的封装器。用于解密dh或者rsa模式加密之后的http请求
 */
public class GwAstpInputStreamRequestWrapper extends HttpServletRequestWrapper {
	 
    /**
     * Plaintext body, fixed at construction and read by every stream handed out.
     */
    private final byte[] bodyBytes;
    private final Cipher cipher;
    /*读取原请求的Body部分，解密后保存至本类私有变量 */
    public GwAstpInputStreamRequestWrapper(HttpServletRequest request, Cipher _cipher) {  
        super(request);  
        cipher=_cipher;
        ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();    
        try { 
            InputStream inputStream=request.getInputStream();
            int _byte;
			// The original body is consumed here, so from now on the plaintext copy is the body
			// callers read.
			while ( (_byte=inputStream.read())!=-1) {
				byteArrayOutputStream.write(_byte);
			} 
			byte[] result=byteArrayOutputStream.toByteArray();
			// The whole body is decrypted in one call; any failure, e.g. a length that is not a
			// multiple of 16 under NoPadding, becomes a GwAstpException.
			bodyBytes=cipher.doFinal(result);
            inputStream.close();
        }catch (Exception e) {  
        	throw new GwAstpException("\u89e3\u5bc6body\u533a\u53d1\u751f\u9519\u8bef", e);
        }finally {  
            try {
				byteArrayOutputStream.close();
			} catch (IOException e) { 
				e.printStackTrace();
			}
        }  
    }
    
     /*重写方法getInputStream，使用保存的Body部分字节来构造输入流*/
     @Override
     public ServletInputStream getInputStream() throws IOException {
         // Each call makes a new stream over the same bytes, so the body can be read again from
         // the start.
         final ByteArrayInputStream byteArrayInputStream=new ByteArrayInputStream(bodyBytes);
        //从保存的请求字节数组中获取输入流  
         return new ServletInputStream() {
			@Override
			public boolean isFinished() { 
				return false;
			}
			@Override
			public boolean isReady() { 
				return false;
			}
			@Override
			public void setReadListener(ReadListener listener) { 
				
			}
			@Override
			public int read() throws IOException { 
				return byteArrayInputStream.read();
			}
        };
     }
    
    /*重写getReader*/
    @Override  
    public BufferedReader getReader() throws IOException {  
        // Decodes with the request's declared encoding, or UTF-8 when none is set.
        return new BufferedReader(new InputStreamReader(this.getInputStream(),Charset.forName(getCharacterEncoding()==null?"UTF-8":getCharacterEncoding())));  
    }  
    
    
    /**获取body区的二进制流*/
    public  byte[] getBodyBytes(){
    	// Returns the internal array itself, not a copy.
    	return bodyBytes;
    }
}
