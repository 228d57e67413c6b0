/*
 * Holds the package-scoped permission name string as a constant.
 */
package com.norlanex.senkiImperial;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.norlanex.senkiImperial.permission.C2D_MESSAGE";
	}
}
