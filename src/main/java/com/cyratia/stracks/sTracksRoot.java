/*
 * Holds one public, static and mutable array of strings that the app shares.
 */
package com.cyratia.stracks;

/**
 * String table of the app; only va[0], the default server host, is read. It is empty: the host
 * comes from the server_host setting.
 */
public class sTracksRoot {
	public static String[] va = {""};
}
