package com.teltabex.sdk.lib.tools;

import app.logging.Log2;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Utility class to obtain the mac address for an IP address
 * as stored in the Android OS.
 */
public class MacAddress {

	/**
	 * Obtains the mac address for the IP from the Android stored arp cache.
	 */
	public static String forIpFromArpCache(String ipAddress)
	{
        BufferedReader br = null;
        // A null IP returns before the ARP file is opened.
        if(null == ipAddress) return null;
        
        try {       	
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                // Columns are separated by runs of spaces: column 0 is the IP and column 3 the
                // hardware address. The header row never equals an IP.
                String[] splitted = line.split(" +");
                if ((splitted != null) && (splitted.length >= 4)) {
                    if (ipAddress.equals(splitted[0])) {
                        String macAddress = splitted[3];
                        // Only an entry in the xx:xx:xx:xx:xx:xx form is accepted
                        boolean isValid = macAddress.matches("..:..:..:..:..:..");
                        // The first row with the IP decides the result; later rows are not
                        // checked.
                        if (isValid) {
                            return macAddress;
                        }
                        else {
                            return null;
                        }
                    }
                }
            }
        }   
        catch (Exception e) {
        	Log2.error(e.toString());
        }
        finally {
            try {
                if (br != null) {
                    br.close();
                }
            }
            catch (IOException e) {
            	Log2.error(e.toString());
            }
        }
        // Null when no row matches or reading fails.
        return null;
	}

}
