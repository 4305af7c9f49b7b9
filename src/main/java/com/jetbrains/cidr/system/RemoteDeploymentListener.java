/*
 * Message-bus topic for remote deployment configuration changes, which carry no data.
 */
package com.jetbrains.cidr.system;

import com.intellij.util.messages.Topic;

public interface RemoteDeploymentListener {
  Topic<RemoteDeploymentListener> TOPIC = new Topic<>(RemoteDeploymentListener.class);

  void configurationChanged();
}
