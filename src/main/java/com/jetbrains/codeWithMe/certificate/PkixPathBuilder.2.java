package com.jetbrains.codeWithMe.certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class PkixPathBuilder {
  private static final String LABEL;
  private final Collection<byte[]> chunks;
  private static final String[] encodedStrings;
  private static final String[] decodedCache;

  /**
   * Writes every chunk in iteration order, then appends one decoded string as UTF-8 bytes. A null
   * chunk fails here.
   */
  private static byte[] concatenate(Collection<byte[]> chunks) {
    long decodeKey = 109195895546410L;
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      for (byte[] chunk : chunks) {
        stream.write(chunk);
      }
      stream.write(decode(-646961520 + -(char) -6687, -647092590 - -(char) -67, (int) decodeKey)
          .getBytes(StandardCharsets.UTF_8));
      return stream.toByteArray();
    }
    catch (IOException e) {
      // OutputStream.write(byte[]) declares IOException, so it is wrapped as unchecked.
      throw new RuntimeException(e);
    }
  }

  private static Exception passThrough(Exception e) {
    return e;
  }

  // Decodes the encoded string whose slot is derived from the keys and caches the result.
  private static String decode(int id, int seed, int key) {
    // Only the low 16 bits are kept, so the slot is in 0..65535. It must fall inside both arrays.
    int slot = (id ^ key ^ 0xffffe294) & 0xffff;
    // A null entry means the slot has not been decoded yet. Later calls return the stored string
    // without decoding again.
    if (decodedCache[slot] == null) {
      char[] chars = encodedStrings[slot].toCharArray();
      // The low byte of the first char picks the starting offset. Bytes 0..254 are listed and 255
      // falls to the default. An empty encoded string throws here. The first char is then decoded
      // along with the rest.
      int offset = switch (chars[0] & 0xff) {
        case 0 -> 167;
        case 1 -> 225;
        case 2 -> 245;
        case 3 -> 46;
        case 4 -> 86;
        case 5 -> 159;
        case 6 -> 54;
        case 7 -> 51;
        case 8 -> 210;
        case 9 -> 14;
        case 10 -> 73;
        case 11 -> 177;
        case 12 -> 192;
        case 13 -> 82;
        case 14 -> 147;
        case 15 -> 246;
        case 16 -> 135;
        case 17 -> 253;
        case 18 -> 75;
        case 19 -> 78;
        case 20 -> 209;
        case 21 -> 244;
        case 22 -> 173;
        case 23 -> 197;
        case 24 -> 9;
        case 25 -> 182;
        case 26 -> 146;
        case 27 -> 110;
        case 28 -> 163;
        case 29 -> 248;
        case 30 -> 68;
        case 31 -> 198;
        case 32 -> 19;
        case 33 -> 12;
        case 34 -> 216;
        case 35 -> 44;
        case 36 -> 243;
        case 37 -> 45;
        case 38 -> 3;
        case 39 -> 165;
        case 40 -> 205;
        case 41 -> 47;
        case 42 -> 10;
        case 43 -> 63;
        case 44 -> 124;
        case 45 -> 61;
        case 46 -> 0;
        case 47 -> 250;
        case 48 -> 18;
        case 49 -> 194;
        case 50 -> 39;
        case 51 -> 27;
        case 52 -> 65;
        case 53 -> 106;
        case 54 -> 136;
        case 55 -> 232;
        case 56 -> 160;
        case 57 -> 56;
        case 58 -> 43;
        case 59 -> 83;
        case 60 -> 187;
        case 61 -> 238;
        case 62 -> 28;
        case 63 -> 42;
        case 64 -> 72;
        case 65 -> 4;
        case 66 -> 89;
        case 67 -> 121;
        case 68 -> 213;
        case 69 -> 151;
        case 70 -> 32;
        case 71 -> 208;
        case 72 -> 55;
        case 73 -> 20;
        case 74 -> 144;
        case 75 -> 99;
        case 76 -> 184;
        case 77 -> 17;
        case 78 -> 162;
        case 79 -> 196;
        case 80 -> 16;
        case 81 -> 25;
        case 82 -> 105;
        case 83 -> 64;
        case 84 -> 170;
        case 85 -> 218;
        case 86 -> 1;
        case 87 -> 154;
        case 88 -> 104;
        case 89 -> 157;
        case 90 -> 140;
        case 91 -> 123;
        case 92 -> 214;
        case 93 -> 97;
        case 94 -> 249;
        case 95 -> 191;
        case 96 -> 131;
        case 97 -> 115;
        case 98 -> 247;
        case 99 -> 125;
        case 100 -> 190;
        case 101 -> 227;
        case 102 -> 94;
        case 103 -> 230;
        case 104 -> 161;
        case 105 -> 69;
        case 106 -> 203;
        case 107 -> 107;
        case 108 -> 58;
        case 109 -> 158;
        case 110 -> 207;
        case 111 -> 52;
        case 112 -> 108;
        case 113 -> 122;
        case 114 -> 49;
        case 115 -> 174;
        case 116 -> 67;
        case 117 -> 172;
        case 118 -> 252;
        case 119 -> 70;
        case 120 -> 148;
        case 121 -> 188;
        case 122 -> 141;
        case 123 -> 149;
        case 124 -> 142;
        case 125 -> 233;
        case 126 -> 217;
        case 127 -> 231;
        case 128 -> 80;
        case 129 -> 29;
        case 130 -> 24;
        case 131 -> 185;
        case 132 -> 126;
        case 133 -> 237;
        case 134 -> 193;
        case 135 -> 98;
        case 136 -> 59;
        case 137 -> 85;
        case 138 -> 204;
        case 139 -> 88;
        case 140 -> 166;
        case 141 -> 103;
        case 142 -> 139;
        case 143 -> 13;
        case 144 -> 127;
        case 145 -> 129;
        case 146 -> 77;
        case 147 -> 93;
        case 148 -> 22;
        case 149 -> 224;
        case 150 -> 21;
        case 151 -> 30;
        case 152 -> 195;
        case 153 -> 143;
        case 154 -> 2;
        case 155 -> 111;
        case 156 -> 5;
        case 157 -> 178;
        case 158 -> 50;
        case 159 -> 179;
        case 160 -> 251;
        case 161 -> 200;
        case 162 -> 155;
        case 163 -> 102;
        case 164 -> 189;
        case 165 -> 180;
        case 166 -> 220;
        case 167 -> 37;
        case 168 -> 169;
        case 169 -> 35;
        case 170 -> 84;
        case 171 -> 206;
        case 172 -> 240;
        case 173 -> 114;
        case 174 -> 150;
        case 175 -> 91;
        case 176 -> 229;
        case 177 -> 96;
        case 178 -> 242;
        case 179 -> 219;
        case 180 -> 66;
        case 181 -> 132;
        case 182 -> 228;
        case 183 -> 152;
        case 184 -> 223;
        case 185 -> 211;
        case 186 -> 40;
        case 187 -> 81;
        case 188 -> 226;
        case 189 -> 8;
        case 190 -> 36;
        case 191 -> 117;
        case 192 -> 254;
        case 193 -> 79;
        case 194 -> 186;
        case 195 -> 15;
        case 196 -> 6;
        case 197 -> 234;
        case 198 -> 134;
        case 199 -> 87;
        case 200 -> 153;
        case 201 -> 116;
        case 202 -> 95;
        case 203 -> 171;
        case 204 -> 76;
        case 205 -> 175;
        case 206 -> 133;
        case 207 -> 138;
        case 208 -> 92;
        case 209 -> 145;
        case 210 -> 60;
        case 211 -> 26;
        case 212 -> 118;
        case 213 -> 215;
        case 214 -> 183;
        case 215 -> 181;
        case 216 -> 176;
        case 217 -> 236;
        case 218 -> 34;
        case 219 -> 164;
        case 220 -> 137;
        case 221 -> 120;
        case 222 -> 11;
        case 223 -> 74;
        case 224 -> 112;
        case 225 -> 130;
        case 226 -> 255;
        case 227 -> 109;
        case 228 -> 113;
        case 229 -> 119;
        case 230 -> 41;
        case 231 -> 235;
        case 232 -> 239;
        case 233 -> 23;
        case 234 -> 101;
        case 235 -> 100;
        case 236 -> 71;
        case 237 -> 156;
        case 238 -> 199;
        case 239 -> 7;
        case 240 -> 241;
        case 241 -> 53;
        case 242 -> 128;
        case 243 -> 31;
        case 244 -> 48;
        case 245 -> 57;
        case 246 -> 168;
        case 247 -> 212;
        case 248 -> 90;
        case 249 -> 201;
        case 250 -> 202;
        case 251 -> 38;
        case 252 -> 33;
        case 253 -> 62;
        case 254 -> 222;
        default -> 221;
      };
      int shift = offset;
      int mixed = seed ^ key;
      // Even positions use the low byte of seed ^ key, minus the table offset, wrapped into
      // 0..255. For example, a low byte of 16 with an offset of 40 gives -24, which becomes 232.
      int evenKey = (mixed & 0xff) - shift;
      if (evenKey < 0) {
        evenKey += 256;
      }
      // Odd positions use bits 8..15 of the same mix, wrapped the same way.
      int oddKey = ((mixed & 0xffff) >>> 8) - shift;
      if (oddKey < 0) {
        oddKey += 256;
      }

      // Decoding must run front to back, because each key's next value mixes in the character just
      // decoded. Keys stay within 0..255, so the XOR changes only the low 8 bits of a char and
      // leaves any higher bits unchanged.
      for (int index = 0; index < chars.length; index++) {
        if (index % 2 == 0) {
          chars[index] = (char) (chars[index] ^ evenKey);
          // Rotates the 8-bit key right by 3 and then folds in the decoded char. The mask keeps
          // the key in 0..255 even when the char is above 255.
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[index]) & 0xff;
        } else {
          chars[index] = (char) (chars[index] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[index]) & 0xff;
        }
      }

      // Interning makes equal decoded texts share one instance.
      decodedCache[slot] = new String(chars).intern();
    }

    return decodedCache[slot];
  }

  /**
   * The cast to T is erased, so the exact throwable passed in is thrown, including checked ones,
   * without a throws clause. No value is ever returned.
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
