/*
 * Builds native library names from the device's primary ABI, NEON support, SDK level and
 * manufacturer, then loads them, and reads CPU details from system files. The static initializer
 * loads "zoneutils" (with an x86 suffix where needed), which supplies the instance natives isNeon,
 * CPUFamily and CommandNative. The load helpers create an instance only to ask isNeon. Each helper
 * appends suffixes to a base name and calls System.loadLibrary, ignoring link errors, so callers
 * get no signal if no library matched. Text is read by running cat on a path and collecting its
 * output.
 */
package kr.co.ixtevio.zoneplayer.core;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is used to CPU check
 */
public class NativeTester {
	
	static {
		// Runs at class initialization, before any native method of this class can be called, so
		// isNeon and CommandNative are always bound when used.
		String libname	= "zoneutils";
		String sABI	= GetABIS();
		
		// contains matches both "x86" and "x86_64", so 64-bit Intel devices also get the -x86
		// build.
		if(sABI.contains("x86"))
		{
			libname	+= "-x86";
		}
		
		System.loadLibrary( libname );
	}
	
	static String		__OSVERSION		= System.getProperty("os.version");  
	static String		__RELEASE		= android.os.Build.VERSION.RELEASE; 
	static String		__DEVICE		= android.os.Build.DEVICE; 
	static String		__MODEL			= android.os.Build.MODEL; 
	static String		__PRODUCT		= android.os.Build.PRODUCT; 
	static String		__BRAND			= android.os.Build.BRAND; 
	static String		__DISPLAY		= android.os.Build.DISPLAY;  
	static String		__CPU_ABI		= android.os.Build.CPU_ABI;  
	static String		__CPU_ABI2		= android.os.Build.CPU_ABI2;  
	static String		__UNKNOWN		= android.os.Build.UNKNOWN; 
	static String		__HARDWARE		= android.os.Build.HARDWARE;
	static String		__ID			= android.os.Build.ID;  
	/**
	 * Used in loadZoneplayerLibrary, where it is uppercased before a substring test.
	 */
	static String		__MANUFACTURER	= android.os.Build.MANUFACTURER; 
	static String		__SERIAL		= android.os.Build.SERIAL;  
	static String		__USER			= android.os.Build.USER; 
	static String		__HOST			= android.os.Build.HOST;  
	
	
	/**
	 * Plain int codes 0 to 6 for CPU families, with MAX set one past the last.
	 */
	static int	ANDROID_CPU_FAMILY_UNKNOWN	= 0;
	static int	ANDROID_CPU_FAMILY_ARM		= 1;
	static int	ANDROID_CPU_FAMILY_X86		= 2;
	static int	ANDROID_CPU_FAMILY_MIPS		= 3;
	static int	ANDROID_CPU_FAMILY_ARM64	= 4;
	static int	ANDROID_CPU_FAMILY_X86_64	= 5;
	static int	ANDROID_CPU_FAMILY_MIPS64	= 6;
	static int	ANDROID_CPU_FAMILY_MAX		= 7;
	
	native boolean	isNeon();
	native int		CPUFamily();
	
	static String getVersionAliasLibname()
	{
		// Maps SDK_INT to a suffix: 13 or below gives "", 14-15 "-ics", 16-18 "-jb", 19-20 "-kk",
		// 21-22 "-lp", 23 "-mm", and 24 or above "-high".
		int ver = android.os.Build.VERSION.SDK_INT;
		
		if ( ver <= 9 )
			return "";
		
		if ( ver == 10 )	// 2.3.3
			return "";
		
		if ( ver == 11 ||		// 3.0 - Honeycomb
			 ver == 12 )		// 3.1 - Honeycomb MR1
			return "";
		
		if ( ver == 13 )		// 3.2	
			return "";
		
		if ( ver == 14 ||		// 4.0 - Ice Cream Sandwich
			 ver == 15 )		// 4.0.3 - Ice Cream Sandwich MR1
			return "-ics";
		
		if ( ver == 16 ||		// 4.1 - Jelly Bean
			 ver == 17 ||		// 4.2 - Jelly Bean MR1
			 ver == 18 )		// 4.3 - Jelly Bean MR2
			return "-jb";
		
		if ( ver == 19 ||		// 4.4 - KitKat
			 ver == 20 )		// 4.4w - KitKat
			return "-kk";
		
		if ( ver == 21 ||		// 5.0 - Lollipop
			 ver == 22 )		// 5.1 - Lollipop MR1
			return "-lp";
		
		if ( ver == 23 )		// 6.0 - Marshmallow
			return "-mm";
		
		if ( ver == 24 )		// 7.0 - Nougat
			return "-high";
		
		return "-high";			// 7.1 -
	}
	
	
	/**
	 * Gets the device system info and cat command
	 *
	 * @param sCatParam
	 *      /cat file path
	 * @return
	 * 		return the system info string
	 */
	public static String GetSystemInfoFromADBCat(String sCatParam)
	{
		String result	= "";
		try {
			// Runs cat as a separate process instead of opening the file, and returns its stdout.
			String[] args = {"/system/bin/cat", sCatParam};
			ProcessBuilder cmd = new ProcessBuilder(args);

			Process process = cmd.start();
			InputStream in = process.getInputStream();
			try {
				byte[] re = new byte[1024];
				int n;
				// Each chunk of up to 1024 bytes is echoed to System.out and appended. On
				// IOException the text read so far is still returned, trimmed, or "" if the
				// process never started.
				while((n = in.read(re)) != -1){
					System.out.println(new String(re, 0, n));
					result = result + new String(re, 0, n);
				}
			} finally {
				in.close();
				process.destroy();
			}
		} catch(IOException ex){
			ex.printStackTrace();
		}
		return result.trim();
	}
	
	
	/**
	 * Load ffmpeg library on the basis of library name
	 * 
	 */
	public static void loadFFmpegLibrary()
	{
		String	libname	= "ffmpeg";
		String	sABI	= GetABIS();
		
		if(sABI.contains("x86"))
		{
			libname	+= "-x86";
		}
		else
		{
			NativeTester nativeTester	= new NativeTester();
			
			// Only non-x86 devices are checked. For example, an ARM device with NEON on SDK 23
			// loads "ffmpeg-neon-high", and an x86 device loads "ffmpeg-x86".
			if ( nativeTester.isNeon() )
				libname	+= "-neon";
			
			if (android.os.Build.VERSION.SDK_INT >= 23) 
			{
				libname	+= "-high";
			}
		}

		try
		{
			System.loadLibrary( libname );
		}
		catch ( UnsatisfiedLinkError error )
		{
		}
	}
	
	/**
	 * Load zoneplayer library on the basis of library name
	 * 
	 */
	public static void loadZoneplayerLibrary()
	{
		String libname	= "zoneplayer";
		String sABI	= GetABIS();
		
		if( !sABI.contains("x86"))
		{
			NativeTester nativeTester	= new NativeTester();
			if ( nativeTester.isNeon() )
				libname	+= "-neon";
		}
		
		// Suffix order is NEON, SDK alias, manufacturer, then x86. For example, ARM with NEON on
		// SDK 17 gives "zoneplayer-neon-jb", with "-a" added for the matching manufacturer. An x86
		// device on SDK 21 gives "zoneplayer-lp-x86".
		libname	+= getVersionAliasLibname();
		
		if ( ( android.os.Build.VERSION.SDK_INT == 16 ||	// 4.1 - Jelly Bean
			   android.os.Build.VERSION.SDK_INT == 17 ||	// 4.2 - Jelly Bean MR1
			   android.os.Build.VERSION.SDK_INT == 18 ) &&	// 4.3 - Jelly Bean MR2
			__MANUFACTURER.toUpperCase().contains("ROCKCHIP") )
			libname	+= "-a";
		
		if(sABI.contains("x86"))
		{
			libname	+= "-x86";
		}
		
		
		try
		{
			System.loadLibrary( libname );
		}
		catch ( UnsatisfiedLinkError error )
		{
		}
	}
	
	/**
	 * Gets the CPU Clock Max value
	 *
	 * @return
	 * 		return the CPU max clock string
	 */
	public static String GetCPUMaxClock()
	{
		return GetSystemInfoFromADBCat( "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" );
	}
	
	/**
	 * Gets the CPU vendor from /proc/cpuinfo
	 * 
	 * @return
	 * 		return the cpu vender hardware info
	 */
	public static String GetCPUVender()
	{
		String	sCpuinfo	= GetSystemInfoFromADBCat("/proc/cpuinfo");

		// Lowercasing lets "Hardware" match. For example, "Hardware\t: Foo SoC\n" becomes "foo
		// soc" after cutting at ':' and the newline and trimming.
		sCpuinfo	= sCpuinfo.toLowerCase();

		int nFind	= sCpuinfo.indexOf("hardware");
		if(nFind < 0)
			return "";
		
		sCpuinfo	= sCpuinfo.substring(nFind);

		// If no ':' follows, the text from "hardware" onward is kept as is.
		for ( int nF = 0 ; nF < sCpuinfo.length() ; nF++ )
		{
			if ( sCpuinfo.charAt(nF) == ':' )
			{
				sCpuinfo	= sCpuinfo.substring(nF+1);
				break;
			}
		}

		nFind	= sCpuinfo.indexOf('\n');
		if(nFind >= 0)
			sCpuinfo	= sCpuinfo.substring(0, nFind);

		return sCpuinfo.trim();
	}
	
	static String GetABIS()
	{
		String[] abis;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			abis	= Build.SUPPORTED_ABIS;
		}
		else
		{
			abis	= new String[] { android.os.Build.CPU_ABI, android.os.Build.CPU_ABI2 };
		}
		// Only the first entry is used. From Lollipop on, SUPPORTED_ABIS lists the most preferred
		// ABI first.
		return abis[0];
	}
	
	
	static int GetAutoModeNumber()
	{
		// Returns 2 on SDK 24 or above, or when the uppercased model contains the listed token,
		// and 0 otherwise.
		if ( android.os.Build.VERSION.SDK_INT >= 24 )
			return 2;
		
		if ( android.os.Build.MODEL.toUpperCase().contains("ETOOS") )
			return 2;
		
		return 0;
	}
	
	public static void ProcessNice(int nLevel)
	{
		NativeTester nativeTester	= new NativeTester();
		// The level goes in the third argument, with fixed command and type codes and empty
		// strings. The returned String is ignored.
		nativeTester.CommandNative(350, 1, nLevel, 0, "", "", "");
	}
	
	public native String CommandNative(long command, long type, long level, long flags, String arg1, String arg2, String arg3);
}
