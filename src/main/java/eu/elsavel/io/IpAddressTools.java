/*
 * Converts dotted IPv4 text to a packed int and back.
 */
package eu.elsavel.io;

public class IpAddressTools
{
	/**
	 * "127.0.0.1" as the int 0x7f000001.
	 */
	public static int parseIPv4AsInt(String addr)
	{
		String[] parts = addr.split("\\.");
		if(4 != parts.length)
		{
			throw new IllegalArgumentException("Not an IPv4 address: "+addr);
		}
		
		int ret = 0;
		for(String p:parts)
		{
			// Each part shifts the earlier ones up a byte: 127,0,0,1 gives 0x7f000001.
			ret = (ret << 8) | Integer.parseInt(p);
		}
		return ret;
	}
	
	public static String getIpAddress(int ip)
	{
		// The unsigned shift and masks keep each byte positive, so negative 0xc0a80001 gives
		// 192.168.0.1.
		return ((ip >>> 24) & 0xff)+"."+((ip >>> 16) & 0xff)+"."+((ip >>> 8) & 0xff)+"."+(ip & 0xff);
	}
}
