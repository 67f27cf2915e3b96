// Stand-in for the host's service<T>(): one instance of each service class, made on first use.
package com.intellij.openapi.components

import java.util.concurrent.ConcurrentHashMap

object ServiceContainer {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> get(serviceClass: Class<T>): T =
    serviceClass.cast(services.computeIfAbsent(serviceClass) { it.getDeclaredConstructor().also { c -> c.isAccessible = true }.newInstance() })
}

inline fun <reified T : Any> service(): T = ServiceContainer.get(T::class.java)
