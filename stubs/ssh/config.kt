// Stand-in for the SSH plugin's SshConfig: a plain config.
package com.intellij.ssh.config.unified

data class SshConfig(val host: String, val port: Int = 22)
