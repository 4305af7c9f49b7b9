// Stand-in for the IntelliJ Platform's ContainerUtil.
package com.intellij.util.containers

object ContainerUtil {
  @JvmStatic fun <T, R> map(items: Collection<T>, mapper: java.util.function.Function<in T, out R>): List<R> = items.map { mapper.apply(it) }

  @JvmStatic fun <T, R : Any> mapNotNull(items: Collection<T>, mapper: java.util.function.Function<in T, out R?>): List<R> = items.mapNotNull { mapper.apply(it) }

  @JvmStatic fun <T> exists(items: Collection<T>, condition: java.util.function.Predicate<in T>) = items.any { condition.test(it) }
}
