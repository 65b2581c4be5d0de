/*
 * Keeps one client's cookies as a name-to-value map, loaded from an optional cookie file on the
 * first getCookies call. The map grows from Set-Cookie response headers, is sent as a Cookie
 * request header and is written back to the file. The field starts null: getCookies creates it,
 * but the two write methods read the field as it stands. File cookies are therefore sent only
 * after getCookies or addCookiesFromUrl has run.
 */
package com.galdalin.common.cli;

import com.galdalin.cli.cli.CliClient;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

public class CookieManager {
	
	protected CliClient client;
	protected String cookieFile;
	protected Map<String, String> cookies = null;

	public CookieManager(CliClient client, String cookieFile) {
		this.client = client;
		this.cookieFile = cookieFile;
	}
	
	public void setCookies(Map<String, String> cookies) {
		
		this.cookies = cookies;
	}

	/**
	 * Loads at most once per instance: a load failure is reported only in verbose mode and leaves
	 * an empty map, so the file is not read again.
	 */
	public Map<String, String> getCookies() {

		if (this.cookies == null) {
			if (!StringUtils.isBlank(cookieFile)) {
				if (client.getVerbose())
					client.getOut().println("Load cookies from file: " + cookieFile);
				try {
					cookies = CookieManager.loadCookies(cookieFile, client.getIn(), client.getString("encoding"));
					if (client.getVerbose())
						client.getOut().println(cookies.size() + " cookies loaded");
				} catch (Exception e) {
					if (client.getVerbose()) {
						client.getOut().println("Ignore: " + e.getMessage());
						if (client.getDebug())
							e.printStackTrace();
					}
				}
				if (client.getDebug())
					client.getOut().println(PrettyUtils.output(CliUtils.obscureCookieData(cookies)));
			}
			if (cookies == null)
				cookies = new HashMap<String, String>();
		}
		
		return cookies;
	}
	
	public void writeCookiesToFile() {

		if (!StringUtils.isBlank(cookieFile) && cookies != null) {

			try {
				FileUtilities.writeToFile(getCookiesAsString() + "\n", cookieFile, client.getString("encoding"));
			} catch (Exception e) {

				if (client.getVerbose()) {
					client.getOut().println(CliUtils.exceptionMessage(e));
				}
			}

			if (client.getVerbose())
				client.getOut().println("Write " + cookies.size() + " cookies to file: " + cookieFile);
		}
	}
	
	public void writeCookiesToConnection(URLConnection urlConn) {
		
		urlConn.setRequestProperty("Cookie", getCookiesAsString());
	}

	/**
	 * Writes each entry as name=value followed by "; ", so {a=1, b=2} gives "a=1; b=2; " in the
	 * map's iteration order; a null map gives an empty string.
	 */
	protected String getCookiesAsString() {
		
		String cookieString = "";
		if (cookies != null) {
			for (String key: cookies.keySet()) {
				cookieString += key + "=" + cookies.get(key) + "; ";
			}
		}
		
		return cookieString;
	}
	
	public void addCookiesFromUrl(URLConnection urlConn) {
		
		String hdrString;
		String hdrKey;
		int i = 1;
		
		// On an HTTP connection header index 0 is the status line, whose key is null, so the scan
		// starts at 1 and stops at the first null key.
		while ((hdrKey = urlConn.getHeaderFieldKey( i )) != null) {
			if (hdrKey.equalsIgnoreCase("Set-Cookie")) {
				hdrString = urlConn.getHeaderField(i);
				if (hdrString != null) {
					// For SID=abc; Path=/ the text before the semicolon is SID=abc, stored as SID
					// -> abc. A comma inside an Expires date also splits the header, but the piece
					// after it has no = before its semicolon and is dropped. An empty value is
					// skipped, leaving any older value in place.
					StringTokenizer st = new StringTokenizer(hdrString,",");
					while (st.hasMoreTokens()) {
						String s = st.nextToken();
						int index = s.indexOf(";");
						String aCookie;
						if (index >= 0) {
							aCookie = s.substring(0,s.indexOf(";"));
						} else {
							aCookie = s;
						}
						int j = aCookie.indexOf("=");
						if (j >= 0) {
							String value = aCookie.substring(j+1).trim();
							if( value.length() > 0 ) {
								getCookies().put( aCookie.substring(0,j), value );
							}
						}
					}
				}
			}
			i++;
		}
	}
	
	/**
	 * A missing file gives an empty map, not an error. Each ;-separated piece with a name before
	 * its first = and a non-empty value is kept, trimmed, so a=1; b=2; plus a newline reads back
	 * as {a=1, b=2}, and t=x=y gives t -> x=y.
	 */
	public static Map<String,String> loadCookies( String fileName, InputStream in, String encoding) throws Exceptions.ClientException {
		
		Map<String,String> result = new HashMap<String,String>();
		String cookieString = "";
		
		if (FileUtilities.doesFileExist(fileName)) {
			cookieString = FileUtilities.getFileAsString(fileName, in, encoding);
			String[] array = cookieString.split(";");
			for (String cookie : array) {
				int indexEqual = cookie.indexOf("=");
				if (indexEqual > 0) {
					String value = cookie.substring(indexEqual + 1).trim();
					if( value.length() > 0 ) {
						result.put(cookie.substring(0, indexEqual).trim(), cookie.substring(indexEqual + 1).trim());
					}
				}
			}
		}
		
		return result;
	}

}
