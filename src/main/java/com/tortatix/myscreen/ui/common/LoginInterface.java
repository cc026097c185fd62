/*
 * Empty marker interface with no methods declared.
 */
package com.tortatix.myscreen.ui.common;

public interface LoginInterface {
}
