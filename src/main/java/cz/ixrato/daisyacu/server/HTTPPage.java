/*
 * Sends one HTTP request and returns the body as a reader. Query parameters are appended to the
 * URL as they are added, while headers and form fields are kept in lists that get() applies to the
 * connection. get() also records the content type, charset, encoding, length and response headers,
 * so their getters only give values after get() has run. Parameters are URL-encoded with the
 * charset chosen by setEncoding, which must be called before adding parameters to affect them.
 */
package cz.ixrato.daisyacu.server;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HTTPPage {
	private String urlstr;
	private String charset = "utf-8";
	private Charset charsetCharset = Charset.forName(charset);
	private List<String> postParams = new ArrayList<String>();
	private List<HTTPParam> httpParams = new ArrayList<HTTPParam>();
	private int contentLength;
	private String contentType;
	private String contentEncoding;
	private String contentCharset;
	private Map<String,List<String>> responseHttpParams;
	
	/**
	 * Static and installed with CookieHandler.setDefault, so it applies to every connection opened
	 * in the JVM, not only this class's.
	 */
	private static CookieManager defaultCookieManager=null;
	
	public static void setCookieManager(CookieManager cm) {
		defaultCookieManager = cm;
	    CookieHandler.setDefault(defaultCookieManager);
	}

	public static void setDefaultCookieManager() {
		// A null store makes CookieManager use its own in-memory store.
		defaultCookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault( defaultCookieManager );
	}

	public HTTPPage(String url) {
		urlstr = url;
	}
	 
	public static class HTTPPageException extends Exception {
		private static final long serialVersionUID = -5209497228609637562L;

		public HTTPPageException(Throwable th) {
			super(th);
		}	
	}
	
	private static class HTTPParam {
		private String name;
		private String value;
		
		public HTTPParam(String n, String v) {
			name = n;
			value = v;
		}
	}
	
	public void setEncoding(String enc) throws UnsupportedEncodingException {
		// overi, ze kodovani je podporovane
		URLEncoder.encode("x", enc);
		charset = enc;
		charsetCharset = Charset.forName(enc);
		if (charsetCharset == null) {
			throw new UnsupportedEncodingException(charset);
		}
	}
	
	public String getEncoding() {
		return charset;
	}
	
	public Charset getCharset() {
		return charsetCharset;
	}
	
	public void addHttpParam(String name, String value) {
		HTTPParam httpParam = new HTTPParam(name, value);
		httpParams.add(httpParam);
	}

	public void addGetParam(String name, String value) {
		// A query string already in the URL gets "&", otherwise "?" starts it; if encoding fails
		// the parameter is silently left out.
		String separator = urlstr.contains("?") ? "&" : "?";
		try {
			urlstr += separator + URLEncoder.encode(name, charset) + "=" + URLEncoder.encode(value, charset);
		} catch (UnsupportedEncodingException e) { }
	}

	public void addPostParam(String name, String value) {
		try {
			postParams.add(URLEncoder.encode(name, charset) + "=" + URLEncoder.encode(value, charset));
		} catch (UnsupportedEncodingException e) { }
	}


	/**
	 * Returns null when no connection is made or the content is not a stream; every I/O failure is
	 * wrapped in HTTPPageException.
	 */
	public InputStreamReader get() throws HTTPPageException {
		URL url;
		URLConnection conn;
		InputStreamReader reader;

		try {
			url = new URL(urlstr);
			
			conn = url.openConnection();
			
			if (conn == null)
				return null;

			// set extra HTTP headers
			for (HTTPParam httpParam : httpParams)
				conn.addRequestProperty(httpParam.name, httpParam.value);
				
			// handle POST stuff 
			if (postParams.size() > 0) {
				// Enabling output makes an HTTP connection send POST, with the fields joined by
				// "&" as an urlencoded form body.
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os));
				String separator = "";
				for (String param : postParams) {
					out.append(separator);
					out.append(param);
					separator = "&";
				}
				out.close();
			}
			
			// Reading response metadata is what sends the request, so the POST body above must
			// already be written.
			contentLength = conn.getContentLength();
			
			contentType = conn.getContentType();
			
			contentEncoding = conn.getContentEncoding();

			// E.g. "text/html; charset=\"utf-8\"" gives content type "text/html" and charset
			// utf-8; only the first parameter after the type is checked for a charset.
			if (contentType != null && contentType.contains(";")) {
				String contentTypeParts[] = contentType.split(";", 3);
				contentType = contentTypeParts[0];
				contentTypeParts[1] = contentTypeParts[1].trim();
				if (contentTypeParts[1].startsWith("charset=")) {
					contentCharset = contentTypeParts[1].substring(8).trim();
					if (contentCharset.startsWith("\"") && contentCharset.endsWith("\"") ||
						contentCharset.startsWith("'") && contentCharset.endsWith("'")) {
						contentCharset = contentCharset.substring(1, contentCharset.length()-1);
					}
				}
			}
			

			Object content = conn.getContent();
			
			responseHttpParams = conn.getHeaderFields();
			

			if (content instanceof InputStream) {
				InputStream is = (InputStream)content;
				// Without a charset in the Content-Type, the platform's default charset decodes
				// the body.
				if (contentCharset == null)
					reader = new InputStreamReader(is);
				else {
					try {
						reader = new InputStreamReader(is, contentCharset);
					} catch (UnsupportedEncodingException e) {
						is.close();
						throw e;
					}
				}
			} else {
				reader = null;
			}
			
			return reader;
		}
		
		catch (ConnectException e) {
			throw new HTTPPageException(e);
		}
		
		catch (SocketException e) {
			throw new HTTPPageException(e);
		}

		catch (UnknownHostException e) {
			throw new HTTPPageException(e);
		}

		catch (MalformedURLException e) {
			throw new HTTPPageException(e);
		}
		
		catch (IOException e) {
			throw new HTTPPageException(e);
		}
	}

	public int getContentLength() {
		return contentLength;
	}

	public String getContentType() {
		return contentType;
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	public String getContentCharset() {
		return contentCharset;
	}

	public Map<String,List<String>> getResponseHTTPParams() {
		return responseHttpParams;
	}
}
