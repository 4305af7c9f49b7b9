/*
 * Holds the shared logger for remote host code.
 */
package com.jetbrains.cidr.system;

import com.intellij.openapi.diagnostic.Logger;

public final class RemoteHostUtil {
  public static final Logger LOG = Logger.getInstance(RemoteHostUtil.class);
}
