/*
 * Holds shared constants: a fixed color palette and a notification identifier.
 */
package com.calvano.urdulateefay;

public class CommonUtil {
	public static String[] colors={"#BDF400","#CFF93E",
	"#DBF970","#7B9E00"};
	public static final Integer NOTIFICATION_ID = 187;
}
