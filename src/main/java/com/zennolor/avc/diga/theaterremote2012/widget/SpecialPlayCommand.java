/*
 * Declares a public class in this package that has no members.
 */
package com.zennolor.avc.diga.theaterremote2012.widget;

public class SpecialPlayCommand {
}
