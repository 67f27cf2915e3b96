// Stand-in for the host's IPropertyViewWithFlow: a property view that can also be read as a flow.
package com.intellij.openapi.rd

import com.jetbrains.rd.util.reactive.IPropertyView

interface IPropertyViewWithFlow<out T> : IPropertyView<T>
