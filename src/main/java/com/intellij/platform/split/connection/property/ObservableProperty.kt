package com.intellij.platform.split.connection.property

import com.intellij.openapi.rd.IPropertyViewWithFlow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Property that holds [PropertyState] records only.
 */
class ObservableProperty : IProperty<PropertyState>, IPropertyViewWithFlow<PropertyState> {
  private val lock = ReentrantLock()
  private val changeSignal = Signal<PropertyState>()

  private var current: PropertyState = UnsetState


  override fun set(newValue: PropertyState) { value = newValue }

  override val change: ISource<PropertyState> = changeSignal

  override var value: PropertyState
    get() = current
    set(newValue) {
      if (updateValue(newValue)) {
        changeSignal.fire(newValue)
      }
    }

  override fun advise(lifetime: Lifetime, handler: (PropertyState) -> Unit) {
    if (!lifetime.isAlive) return

    lock.withLock {
      handler(value)
      change.advise(lifetime, handler)
    }
  }

  /**
   * Sets value and fires change signal, but only while the current value is [UnsetState] or [ResetState].
   * @return true if the value has been set
   */
  fun setIfChanged(newValue: PropertyState): Boolean {
    if (lock.withLock { (value == UnsetState || value == ResetState) && updateValue(newValue) }) {
      changeSignal.fire(newValue)
      return true
    }

    return false
  }

  /**
   * Like [setIfChanged] but executes [block] if [newValue] has been set.
   */
  fun setIfChangedThen(newValue: PropertyState, block: () -> Unit) {
    if (setIfChanged(newValue)) {
      block()
    }
  }

  /**
   * Stores [newValue] under [lock] if the transition from the current state is allowed.
   * Returns false if the value is unchanged or the transition is ignored, throws on a forbidden transition.
   * Also see [resetValue].
   */
  private fun updateValue(newValue: PropertyState): Boolean {
    val seed = 76245718177180L.toInt()
    lock.withLock {
      if (current == newValue) return false

      if (newValue == UnsetState) {
        error(decode(-1458746339, -1458755240, seed) + current + decode(-1458746342, -1458746068, seed))
      }

      when (current) {
        is PendingState -> {
          when (newValue) {
            is UnsetState -> error(decode(-1458746341, -1458755606, seed))
            is PendingState, is ClosedState -> Unit
            is ActiveState -> error(decode(-1458746344, 1458750680, seed) + current +
                                    decode(-1458746343, -1458760018, seed) + newValue)
            is ResetState -> error(decode(-1458746346, 1458750071, seed) + current +
                                   decode(-1458746345, 1458739833, seed) + newValue)
          }
          return false
        }
        is ActiveState -> {
          when (newValue) {
            is UnsetState -> error(decode(-1458746348, 1458743339, seed))
            is PendingState, is ResetState -> error(decode(-1458746346, 1458750071, seed) + current +
                                                    decode(-1458746345, 1458739833, seed) + newValue)
            is ClosedState, is ActiveState -> Unit
          }
          return false
        }
        is ClosedState -> {
          when (newValue) {
            is UnsetState -> error(decode(-1458746348, 1458743339, seed))
            is PendingState, is ResetState, is ActiveState -> error(decode(-1458746346, 1458750071, seed) + current +
                                                                    decode(-1458746345, 1458739833, seed) + newValue)
            is ClosedState -> Unit
          }
          return false
        }
        else -> {}
      }

      current = newValue
      return true
    }
  }

  /**
   * Resets property value to [UnsetState] without notifying listeners.
   */
  fun resetValue() {
    lock.withLock {
      current = UnsetState
    }
  }

  fun asFlow(): Flow<PropertyState> = FlowAdapter(this)

  /**
   * Sets [newValue] where the transition from the current value is allowed; never throws.
   * @return true if the value has been set
   */
  fun trySet(newValue: PropertyState): Boolean = runCatching { updateValue(newValue) }.getOrDefault(false)
    .also { if (it) changeSignal.fire(newValue) }

  companion object {
    /** True while the value of [property] is still open: not set yet, or set and not closed. */
    fun isOpen(property: ObservableProperty): Boolean = property.value.let { it == UnsetState || it == ResetState }

    /** True while [property] holds the connected state. */
    fun isConnected(property: ObservableProperty): Boolean = property.value == ConnectedStatus

    // Permutation that turns the first encoded character into the per-string key offset
    private val KEY_TABLE = intArrayOf(
      18, 63, 29, 8, 226, 253, 169, 150, 168, 38,
      91, 95, 51, 193, 72, 199, 19, 121, 50, 118,
      230, 148, 149, 0, 146, 205, 157, 175, 156, 57,
      137, 69, 227, 176, 229, 239, 75, 94, 182, 93,
      117, 178, 6, 120, 108, 171, 111, 26, 73, 129,
      4, 68, 136, 59, 242, 241, 39, 55, 244, 106,
      217, 66, 2, 123, 122, 222, 138, 224, 190, 24,
      240, 196, 237, 84, 47, 81, 188, 65, 214, 46,
      201, 78, 109, 155, 162, 211, 85, 181, 140, 97,
      172, 53, 7, 179, 43, 87, 233, 187, 130, 100,
      252, 212, 231, 119, 250, 183, 77, 210, 32, 203,
      134, 232, 74, 228, 70, 105, 141, 67, 200, 28,
      114, 159, 58, 82, 195, 64, 127, 194, 96, 165,
      197, 218, 99, 192, 208, 143, 5, 173, 184, 25,
      48, 153, 13, 22, 107, 207, 154, 128, 180, 219,
      133, 76, 225, 44, 213, 89, 12, 34, 10, 234,
      40, 11, 223, 215, 152, 243, 177, 145, 126, 17,
      30, 164, 216, 147, 110, 163, 254, 98, 90, 101,
      102, 220, 45, 124, 80, 52, 139, 16, 62, 20,
      71, 198, 15, 185, 166, 151, 9, 125, 191, 161,
      1, 221, 115, 251, 247, 158, 235, 113, 31, 56,
      60, 116, 238, 236, 3, 144, 167, 112, 86, 189,
      248, 135, 33, 202, 49, 209, 14, 174, 35, 92,
      88, 83, 246, 103, 186, 61, 37, 131, 23, 204,
      21, 41, 104, 249, 160, 245, 255, 36, 132, 170,
      142, 27, 79, 54, 42, 206
    )

    // Mask applied to every character while unpacking the encoded string table
    private val UNPACK_MASK = intArrayOf(68, 116, 22, 46, 23, 73, 54)

    private val encodedStrings = arrayOfNulls<String>(13)
    private val decodedStrings = arrayOfNulls<String>(13)

    init {
      // The table is packed as length-prefixed chunks in two parts, each unpacked with its own mask
      var count = 0
      var data = "dT6\u000e7i\u0016d"
      var dataLength = data.length
      var chunkLength = 8
      var position = -1
      var secondPart = false
      while (true) {
        val mask = if (secondPart) 11 else 13
        position++
        encodedStrings[count++] = unpack(data.substring(position, position + chunkLength), mask)
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        if (secondPart) break
        data = "bR0\u00081o\u0010b\u0001b'j@\u00fc\u00e1\u00ec\r\u0081;\u00a38^\u00fd`'\$N;\u00d9.\u0091\u00e4p\u00f8\u00b0}o \u00ba\u008a\u00df\u00d9\u00bf\u00ac\u00cb\u0084(\u008d\u00a0\u00d9\u0011\u0014\u00f4'\n\u00e5\u009a\u00b9\u0015\u00a0\u00fa\u00b7\u007f\u008b\u00a1Nh\u00cf\u001fX\u00ed\u00c26\u00f7\u008d\u008a0\u00aaqb\u00d4~\u001cL\u00a0\u00d7\u009b\$\u00b6\u00f6\u0006\u00a4\u00ac\u001f\$\u00b9p\u0098\u0010\u008e\u001aK\u007fE\u00c5B\u0014\u00d6\u0008\u0084\u001c\u008dj\u00cc\u00a1\u00a0&\u0089#\u001b\u00a8\u007f\u00d7a\u00cb\u00b7d\u0004OzV_\u001a\\\u00f1\u00a7\u0014\u001e.]O\u00f5\u00f4\u00a3w\u0009\u0002\u0018R\u009e\u00ad\u00f9y#\u00ed\u00ea\u008c\u00c6\u008c\u0004\u00d6\u00e8e\r\u001d\u001b\u00c4\u0098\u001fh |n\u00c0|\u0006\u0008\u00a2D\u00f9\u0015\u00aaK&X\u00d8\u0094\u0082h&\u00f8\u008ag?\u0001b\u0001b"
        dataLength = data.length
        chunkLength = 8
        position = -1
        secondPart = true
      }
    }

    private fun unpack(chunk: String, mask: Int): String {
      val chars = chunk.toCharArray()
      var index = 0
      do {
        chars[index] = (chars[index].code xor (mask xor UNPACK_MASK[index % 7])).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    // Decodes an entry of the string table once and caches the result
    private fun decode(index: Int, key: Int, seed: Int): String {
      val slot = (index xor seed xor 0xffffd982.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }

      val chars = encodedStrings[slot]!!.toCharArray()
      val offset = KEY_TABLE[chars[0].code and 0xff]
      val mixed = key xor seed
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
