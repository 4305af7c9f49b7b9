// Stand-in for CLion's ToolchainsBundle: the texts of the keys this module shows.
package com.jetbrains.cidr.cpp

import java.text.MessageFormat

object ToolchainsBundle {
  private val texts = mapOf(
    "remote.development" to "Remote Development",
    "remote.excluded.paths.update" to "Excluded directories changed. Update the excluded paths of the deployment configuration?",
    "remote.excluded.paths.update.action" to "Update",
    "remote.excluded.paths.upload.action" to "Update and upload",
  )

  @JvmStatic fun message(key: String, vararg params: Any): String = MessageFormat.format(texts.getValue(key), *params)
}
