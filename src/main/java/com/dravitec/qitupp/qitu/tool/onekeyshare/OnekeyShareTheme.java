/*
 * Declares two theme constants, CLASSIC and SKYBLUE, for the share code.
 */
package com.dravitec.qitupp.qitu.tool.onekeyshare;

public enum OnekeyShareTheme {
	CLASSIC,
	SKYBLUE}
