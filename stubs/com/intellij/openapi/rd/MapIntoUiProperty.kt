// Stand-in for the host's mapIntoUiProperty: a property that follows a source through a mapping.
package com.intellij.openapi.rd

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

fun <T, R> IPropertyView<T>.mapIntoUiProperty(lifetime: Lifetime, map: (T) -> R): IPropertyView<R> =
  Property(map(value)).also { mapped -> change.advise(lifetime) { mapped.value = map(it) } }
