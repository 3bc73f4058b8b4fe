package cz.ixrato.daisyacu.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;

public class Version {
	private String version = null;
	
	/**
	 * Returns the first line of a "resources/version" resource found through the system class
	 * loader, in the copy whose URL contains the given project name. A leading "version=" is
	 * removed, so the line "version=X" gives "X". If no resource matches or reading fails, "V?" is
	 * returned.
	 */
	public static String getVersionForProject(String forProjectName) {
		return new Version(forProjectName).version;
	}
	
	private Version(String forProjectName) {
		Enumeration<URL> urls;
		URL urlVersion = null;
		
		try {
			urls = ClassLoader.getSystemResources("resources/version");
			
			while(urls.hasMoreElements()) {
				URL url = urls.nextElement();
				// The project name is matched anywhere in the resource URL, so the first URL
				// containing it is used.
				if (url.toString().contains(forProjectName)) {
					urlVersion = url;
					break;
				}
			}
			
			if (urlVersion != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(urlVersion.openStream()));
				version = reader.readLine();
				if (version != null && version.startsWith("version=")) {
					version = version.substring(8);
				}
			    reader.close();
			}
		} catch (IOException e) { }

		if (version == null)
			version = "V?";
	}

}
