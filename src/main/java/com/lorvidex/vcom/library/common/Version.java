package com.lorvidex.vcom.library.common;

import com.lorvidex.vcom.library.types.LorlelioDefines;

import java.io.Serializable;

/**
 * Version - Node Java Control Panel version
 *
 */
public class Version implements Serializable {

	// Static variables
	private static final long serialVersionUID = -4804959552412157298L;  

	// Static construction data
	private static final BuildType buildType = BuildType.BUILD_TYPE_RELEASE; // What type of build, does the application qualify for?
	
	/**
	 * Windows NT, Macintosh and Linux builds share these four numbers; getVersion() packs them and
	 * getVersionString() prints them as "5.0.2-1".
	 */
	private static final int MAJOR_VERSION_JAVA							= 5;
	private static final int MINOR_VERSION_JAVA							= 0;
	private static final int MICRO_VERSION_JAVA							= 2;
	private static final int BUILD_NUMBER_JAVA							= 1;
	
	/**
	 * These are used only for PLATFORM_DROID. Each part must fit its bit field below: build number
	 * 0-4095, the others 0-15.
	 */
	private static final int MAJOR_VERSION_ANDROID						= 5;
	private static final int MINOR_VERSION_ANDROID						= 0;
	private static final int MICRO_VERSION_ANDROID						= 2;
	private static final int BUILD_NUMBER_ANDROID						= 1;
	

	// Valid range: 0 - 15
	private static final int MAJOR_VERSION_BIT_POSITION					= 28;
	/**
	 * Minor occupies bits 24-27. Parts are added rather than masked, so a value above 15 spills
	 * into the major field.
	 */
	private static final int MINOR_VERSION_BIT_POSITION					= 24;
	
	// Valid range: 0 - 15
	private static final int MICRO_VERSION_BIT_POSITION					= 20;
	
	// Valid range: 0 - 4095
	private static final int BUILD_NUMBER_BIT_POSITION					= 8;
	
	// Valid range: 0 - ((1 << (PLATFORM_BIT_POSITION - BUILD_TYPE_BIT_POSITION)) - 1)
	private static final int BUILD_TYPE_BIT_POSITION						= 0;
	
	// Valid range: 0 - ((1 << (BUILD_NUMBER_BIT_POSITION - PLATFORM_BIT_POSITION)) - 1)
	private static final int PLATFORM_BIT_POSITION						= 4;

	
	public static final int MIN_SERVER_VERSION_JAVA 					= getVersion("3.3.0.9");
	public static final int MIN_SERVER_VERSION_USER_INTERFACE_SETTINGS 	= getVersion("4.0.6.0");

	/**
	 * Platform - The platform of the Java Control Panel
	 *
	 */
	public enum Platform
	{
		/**
		 * These values go into the 4-bit platform field (bits 4-7), so they must stay within 0-15.
		 */
		PLATFORM_WINDOWS_NT		(0),
		PLATFORM_WINDOWS_CE		(1),
		PLATFORM_IOS			(2),
		PLATFORM_DROID			(3),
		PLATFORM_MACINTOSH		(4),
		PLATFORM_LINUX			(5);
		
		private final int value;
		private Platform(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	/**
	 * BuildType - The type of release for the Java Control Panel 
	 *
	 */
	public enum BuildType
	{
		/**
		 * These values go into bits 0-3 of the packed version, so they must stay within 0-15.
		 */
		BUILD_TYPE_RELEASE		(0),
		BUILD_TYPE_DEBUG		(1),
		BUILD_TYPE_PRERELEASE	(2),
		BUILD_TYPE_DEVELOPMENT	(3),
		BUILD_TYPE_CUSTOM		(4),
		BUILD_TYPE_NON_LICENSED	(5);
		
		private final int value;
		private BuildType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	private Platform platform = null;
	private Common.Branding branding = null;
	private int serverVersion = 0;
	
	public Version(Platform platform, Common.Branding branding)
	{
		this.platform = platform;
		this.branding = branding;
	}
	
	public void setServerVersion(int serverVersion)
	{
		this.serverVersion = serverVersion;
	}

	public int getServerVersion()
	{
		return serverVersion;
	}

	public Platform getPlatform()
	{
		return platform;
	}

	/**
	 * Layout is major in bits 28-31, minor 24-27, micro 20-23, build 8-19, platform 4-7 and build
	 * type 0-3. Returns 0 for platforms without a case, such as PLATFORM_IOS, and a null platform
	 * throws NullPointerException at the switch.
	 */
	public int getVersion()
	{
		int retVal = 0;
		
		switch (platform)
		{
		// TODO: Why are there two different messages here?????????????????????????????
		case PLATFORM_DROID:
			retVal = (MAJOR_VERSION_ANDROID << MAJOR_VERSION_BIT_POSITION) +
					 (MINOR_VERSION_ANDROID << MINOR_VERSION_BIT_POSITION) +
					 (MICRO_VERSION_ANDROID << MICRO_VERSION_BIT_POSITION) +
					 (BUILD_NUMBER_ANDROID << BUILD_NUMBER_BIT_POSITION) +
					 (platform.getValue() << PLATFORM_BIT_POSITION) +
					 (buildType.getValue() << BUILD_TYPE_BIT_POSITION);
			break;
		case PLATFORM_WINDOWS_NT:
		case PLATFORM_MACINTOSH:
		case PLATFORM_LINUX:
			retVal = (MAJOR_VERSION_JAVA << MAJOR_VERSION_BIT_POSITION) +
					 (MINOR_VERSION_JAVA << MINOR_VERSION_BIT_POSITION) +
					 (MICRO_VERSION_JAVA << MICRO_VERSION_BIT_POSITION) +
					 (BUILD_NUMBER_JAVA << BUILD_NUMBER_BIT_POSITION) +
					 (platform.getValue() << PLATFORM_BIT_POSITION) +
					 (buildType.getValue() << BUILD_TYPE_BIT_POSITION);
			break;
		default:
			break;
		}
		
		return retVal;
	}

	/**
	 * Returns "" for platforms without a case, such as PLATFORM_WINDOWS_CE.
	 */
	public String getVersionString()
	{
		switch (platform)
		{
		// TODO: Why are there two different messages here?????????????????????????????
		case PLATFORM_DROID:
			return String.format("%d.%d.%d-%d", MAJOR_VERSION_ANDROID, MINOR_VERSION_ANDROID, 
					MICRO_VERSION_ANDROID, BUILD_NUMBER_ANDROID);
		case PLATFORM_WINDOWS_NT:
		case PLATFORM_MACINTOSH:
		case PLATFORM_LINUX:
			return String.format("%d.%d.%d-%d", MAJOR_VERSION_JAVA, MINOR_VERSION_JAVA, 
					MICRO_VERSION_JAVA, BUILD_NUMBER_JAVA);
		default:
			break;
		}
		
		return "";
	}
	
	public String getVersionStringToMicro()
	{
		switch (platform)
		{
		// TODO: Why are there two different messages here?????????????????????????????
		case PLATFORM_DROID:
			return String.format("%d.%d.%d", MAJOR_VERSION_ANDROID, MINOR_VERSION_ANDROID, MICRO_VERSION_ANDROID);
		case PLATFORM_WINDOWS_NT:
		case PLATFORM_MACINTOSH:
		case PLATFORM_LINUX:
			return String.format("%d.%d.%d", MAJOR_VERSION_JAVA, MINOR_VERSION_JAVA, MICRO_VERSION_JAVA);
		default:
			break;
		}
		
		return "";
	}
	
	/**
	 * Returns null when branding or platform has no case; a null branding or platform throws
	 * NullPointerException.
	 */
	public LorlelioDefines.ApplicationID getApplicationID()
	{
		switch (branding)
		{
		case LORLELIO:
			switch (platform)
			{
			case PLATFORM_WINDOWS_NT:
			case PLATFORM_LINUX:
			case PLATFORM_MACINTOSH:
				return LorlelioDefines.ApplicationID.LORLELIO_CONTROL_PANEL_FOR_JAVA_APPLICATION_ID;
			case PLATFORM_DROID:
				return LorlelioDefines.ApplicationID.LORLELIO_CONTROL_PANEL_FOR_DROID_APPLICATION_ID;
			default: return null;
			}
		case RTS:
			switch (platform)
			{
			case PLATFORM_WINDOWS_NT:
			case PLATFORM_LINUX:
			case PLATFORM_MACINTOSH:
				return LorlelioDefines.ApplicationID.RTS_CONTROL_PANEL_FOR_JAVA_APPLICATION_ID;
			case PLATFORM_DROID:
				return LorlelioDefines.ApplicationID.RTS_CONTROL_PANEL_FOR_DROID_APPLICATION_ID;
			default: return null;
			}
		default: break;
		}
		
		return null;
	}
	
	/**
	 * Get the 4 tree version package as a string. 
	 * @param version Is packed 32bit.
	 * @return A string the form "4.0.6.0". This is the app server version format.
	 */
	public static String getVersion(int version)
	{
		return
				(String.valueOf(version >> MAJOR_VERSION_BIT_POSITION)) + "." +
				(String.valueOf((version >> MINOR_VERSION_BIT_POSITION) & 0xf)) + "." +
				(String.valueOf((version >> MICRO_VERSION_BIT_POSITION) & 0xf)) + "." +
				(String.valueOf((version >> BUILD_NUMBER_BIT_POSITION) & 0x0fff));		
	}
	
	/**
	 * Get the 4 part version string as the 32bit version.
	 * @param version A string the form "4.0.6.0". This is the app server version format.
	 * @return The packed 32 bit version.
	 */
	public static int getVersion(String version)
	{
		// Needs at least four numeric dot-separated parts. Fewer throws
		// ArrayIndexOutOfBoundsException, non-digits throw NumberFormatException, and extra parts
		// are ignored.
		String[] parts = version.split("\\.");
		
		int major = Integer.valueOf(parts[0]);
		int minor = Integer.valueOf(parts[1]);
		int micro = Integer.valueOf(parts[2]);
		int build = Integer.valueOf(parts[3]);
		
		return 	(major << MAJOR_VERSION_BIT_POSITION) +
					(minor << MINOR_VERSION_BIT_POSITION) +
					(micro << MICRO_VERSION_BIT_POSITION) +
					(build << BUILD_NUMBER_BIT_POSITION);
	}	
}
