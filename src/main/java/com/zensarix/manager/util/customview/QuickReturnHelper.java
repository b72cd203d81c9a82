package com.zensarix.manager.util.customview;

/**
 * The field is static, so one value is shared by every user in the process.
 */
public class QuickReturnHelper {

  /** Height of the parent. */
  public static int parentHeight;

}
