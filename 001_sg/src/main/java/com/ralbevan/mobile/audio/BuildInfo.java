/*
 * Holds fixed version and build-number constants and, once at class load, classifies the build as
 * daily when the version contains "-SNAPSHOT" and as release otherwise; the current version takes
 * the release branch.
 */
package com.ralbevan.mobile.audio;

public final class BuildInfo {

	private static final String version = "1.0.47";

	private static final int buildNumber = 4817;

	private static String buildType;

	public static boolean isDailyBuild;

	static {
		if(version.contains("-SNAPSHOT")){
			buildType = "daily-build";
			isDailyBuild = true;
		} else {
			buildType = "release-build";
			isDailyBuild = false;
		}
	}

	public static String getVersion() {
		return version;
	}

	public static int getBuildNumber() {
		return buildNumber;
	}

	public static String getBuildType(){
		return buildType;
	}
}
