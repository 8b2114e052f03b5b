package com.renretec.linkserver.plugin.device.meterbus;

import java.util.ResourceBundle;

/**
 * The driver's strings, read from lres.properties beside this class.
 */
public class Lres {

  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(Lres.class.getPackageName() + ".lres");

  public static ResourceBundle get() {

    return BUNDLE;
  }
}
