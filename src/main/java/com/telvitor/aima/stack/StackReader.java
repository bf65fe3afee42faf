/*
 * Decodes unsigned integers of 1, 2, 4, 6 or 8 bytes, and raw byte runs, from a byte array
 * starting at a given offset, in big-endian or little-endian order. Each method masks every byte
 * with 0xff so that Java's signed bytes are not sign-extended into the higher bits, then joins the
 * bytes with shifts and ORs. Each method then passes the offset just past the consumed bytes to
 * so.setValue, so a caller can chain reads through one StackInteger. No method checks bounds, so
 * reading past the array end throws ArrayIndexOutOfBoundsException before so is updated.
 */
package com.telvitor.aima.stack;

/**
 * can read data from aima's Stack.
 */
public class StackReader {

  public static long ReadBig2Uint48(byte data[], int offset, StackInteger so) {
    long val = (data[offset++] & 0xffL) << 40 |
        (data[offset++] & 0xffL) << 32 |
        (data[offset++] & 0xffL) << 24 |
        (data[offset++] & 0xffL) << 16 |
        (data[offset++] & 0xffL) << 8 |
        (data[offset++] & 0xffL) << 0;
    val = val & 0xffffffffffffL;
    so.setValue(offset);
    return val;
  }

  public static long ReadBig2Uint32(byte data[], int offset, StackInteger so) {
    // The 0xffL literal forces long arithmetic, so a leading byte of 0x80 shifted by 24 gives
    // 2147483648 rather than a negative int; for example, bytes 00 00 01 02 give 258.
    long val = (data[offset++] & 0xffL) << 24 |
        (data[offset++] & 0xffL) << 16 |
        (data[offset++] & 0xffL) << 8 |
        (data[offset++] & 0xffL) << 0;
    val = val & 0xffffffffL;// 4294967295L;	
    so.setValue(offset);
    return val;
  }

  public static int ReadBig2Uint16(byte data[], int offset, StackInteger so) {
    // An int is wide enough for 16 bits; for example, bytes 0x12 0x34 give 0x1234, which is 4660.
    int val = (data[offset++] & 0xff) << 8 |
        (data[offset++] & 0xff) << 0;
    val = val & 0xffff;
    so.setValue(offset);
    return val;
  }

  public static long ReadLittle2Uint64(byte data[], int offset, StackInteger so) {
    // The first byte is least significant; when the last byte is 0x80 or higher, the result is a
    // negative long, because all 64 bits are used.
    long val =
        (data[offset++] & 0xffL) << 0 |
            (data[offset++] & 0xffL) << 8 |
            (data[offset++] & 0xffL) << 16 |
            (data[offset++] & 0xffL) << 24 |
            (data[offset++] & 0xffL) << 32 |
            (data[offset++] & 0xffL) << 40 |
            (data[offset++] & 0xffL) << 48 |
            (data[offset++] & 0xffL) << 56;
    val = val & 0xffffffffffffffffL;
    so.setValue(offset);
    return val;
  }

  public static long ReadLittle2Uint48(byte data[], int offset, StackInteger so) {
    long val = (data[offset++] & 0xffL) << 0 |
        (data[offset++] & 0xffL) << 8 |
        (data[offset++] & 0xffL) << 16 |
        (data[offset++] & 0xffL) << 24 |
        (data[offset++] & 0xffL) << 32 |
        (data[offset++] & 0xffL) << 40;
    val = val & 0xffffffffffffL;
    so.setValue(offset);
    return val;
  }

  public static long ReadLittle2Uint32(byte data[], int offset, StackInteger so) {
    long val = (data[offset++] & 0xffL) << 0 |
        (data[offset++] & 0xffL) << 8 |
        (data[offset++] & 0xffL) << 16 |
        (data[offset++] & 0xffL) << 24;
    val = val & 0xffffffffL;// 4294967295L;	
    so.setValue(offset);
    return val;
  }

  public static int ReadLittle2Uint16(byte data[], int offset, StackInteger so) {
    // For example, bytes 0x34 0x12 give 0x1234, because the first byte fills the low 8 bits.
    int val = (data[offset++] & 0xff) << 0 |
        (data[offset++] & 0xff) << 8;
    val = val & 0xffff;
    so.setValue(offset);
    return val;
  }

  /**
   * Intent to use one 8 bit integer type which is unsigned.
   */
  public static short ReadUint8(byte data[], int offset, StackInteger so) {

    // Returning a short keeps the range 0 to 255 non-negative; for example, byte -1 (0xff) gives
    // 255.
    short val = (short) ((data[offset++] & 0xff) << 0);
    val = (short) (val & 0xff);
    so.setValue(offset);
    return val;
  }

  public static long ReadUint8ForLong(byte data[], int offset, StackInteger so) {

    // The masked value is an int from 0 to 255, which widens to the same non-negative long.
    long val = (data[offset++] & 0xff) << 0;
    val = val & 0xff;
    so.setValue(offset);
    return val;
  }

  public static byte[] ReadByteArray(byte data[], int offset, int length, StackInteger so) {
    // A negative length throws NegativeArraySizeException; the returned array is a separate copy,
    // so later changes to data do not affect it.
    byte b[] = new byte[length];

    System.arraycopy(data, offset, b, 0, length);
    // This runs only after the copy succeeds, so a failed read leaves so unchanged.
    so.setValue(offset + length);

    return b;
  }

}
