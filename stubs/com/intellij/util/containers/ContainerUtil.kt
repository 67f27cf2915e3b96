// Stand-in for the host's ContainerUtil.createConcurrentList and ConcurrentList: a copy-on-write list.
package com.intellij.util.containers

import java.util.concurrent.CopyOnWriteArrayList

interface ConcurrentList<E> : MutableList<E>

object ContainerUtil {
  @JvmStatic
  fun <T> createConcurrentList(): ConcurrentList<T> = CopyOnWriteConcurrentList()

  private class CopyOnWriteConcurrentList<E>(list: CopyOnWriteArrayList<E> = CopyOnWriteArrayList()) :
    ConcurrentList<E>, MutableList<E> by list
}
