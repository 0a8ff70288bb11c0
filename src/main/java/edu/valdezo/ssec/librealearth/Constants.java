package edu.valdezo.ssec.librealearth;

/**
 * Settings shared by the library's classes
 */
public class Constants {

	// turns the library's debug logging on
	public static final boolean DEBUG = false;
}
