/*
 * Wraps a request whose chosen form parameters are encrypted. The constructor decrypts each value
 * of each listed name up front and stores the results in a map. getParameter, getParameterValues
 * and getParameterMap let that map override the original values. Names that are not listed, or are
 * listed but absent, fall back to the wrapped request.
 */
package com.gw.astp;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
  对请求参数进行解密的封装器。用于解密dh或者rsa模式加密之后的http请求
 */
public class GwAstpParameterRequestWrapper extends HttpServletRequestWrapper {
 
	/**
	 * Decrypted values by parameter name; only listed names present in the request end up here.
	 */
	private Map<String, String[]> params = new HashMap<String, String[]>();  
	private Cipher cipher;
	private String[] paramKeys;
    /**
     * Copies the request's parameters unchanged, with no cipher and no decryption.
     */
    public GwAstpParameterRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        params.putAll(request.getParameterMap());  
    }
    
    public GwAstpParameterRequestWrapper(HttpServletRequest request,Cipher _cipher,String[] _paramKeys) throws IOException {
        super(request);
        
        // Charset used to turn decrypted bytes into text: the request's encoding, or UTF-8 if none
        // is set.
        final Charset charset=Charset.forName(request.getCharacterEncoding()==null?"UTF-8":request.getCharacterEncoding());
        
        cipher=_cipher;
        paramKeys=_paramKeys;
        //需要解密的字段
        
        for ( final String param : paramKeys) {
		    // 取得请求中对应的参数值
		    String[] mis= request.getParameterValues(param);
		    // A listed name that the request lacks is skipped and stays out of the map.
		    if(mis!=null){
		    	int len=mis.length;
		    	String[] yuan=new String[len];
		    	for(int i=0;i<len;i++){
	        		//解密参数
					try { 
						// Each value is Base64 text, taken as ISO-8859-1 bytes, decoded, decrypted
						// and turned into a string with the request charset. One cipher serves
						// every value because doFinal returns it to its initialised state.
						yuan[i]=new String(cipher.doFinal(GwAstpBase64Tool.decodeBase64(   (mis[i]).getBytes(GwAstpRsaTool.charset)   )),charset);
					} catch (Exception e) { 
						// A failure on any single value aborts the whole wrapper, with the
						// parameter name in the message.
						throw new GwAstpException("\u89e3\u5bc6\u53c2\u6570\u53d1\u751f\u9519\u8bef\uff1a" + param,e);
					}
		    	}  	
		    	//覆盖加密的数据
		    	params.put(param, yuan);
		    }
		}
    }
    
    
    @Override  
    public String getParameter(String name) {  
        if (params.containsKey(name)) {  
            String[] values = params.get(name);  
            // A stored empty array reads as null, just like a missing parameter.
            if (values == null || values.length == 0) {  
                return null;  
            }  
            return values[0];  
        }  
        return super.getRequest().getParameter(name);  
    }  
    
    @Override  
    public String[] getParameterValues(String name) {  
        if (params.containsKey(name)) {  
            String[] values = params.get(name);  
            if (values == null || values.length == 0) {  
                return null;  
            }  
            return values;  
        }  
        return super.getRequest().getParameterValues(name);  
    }
    
    @Override
    public Map<String, String[]> getParameterMap() {
        // Builds a fresh map on each call: the original parameters first, then the decrypted ones
        // overwrite same-named entries.
        Map<String, String[]> map = new HashMap<String, String[]>(super.getRequest().getParameterMap());
        map.putAll(params);//用解密的数据覆盖
        return map;
    }
    
     
    
    
}
