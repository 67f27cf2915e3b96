// Stand-in for the host's `application` accessor: the one Application of this process.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application = Application()
