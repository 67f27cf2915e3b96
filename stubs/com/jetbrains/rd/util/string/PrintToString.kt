// Stand-in for the reactive framework's printToString: a readable form of any value.
package com.jetbrains.rd.util.string

fun Any?.printToString(): String = when (this) {
  is java.nio.ByteBuffer -> "ByteBuffer(position=${position()}, limit=${limit()}, capacity=${capacity()})"
  else -> toString()
}
