/*
 * Declares an empty class with no fields or methods.
 */
package com.tortatix.myscreen.ui.edit;

public class VideoController {
}
