/*
 * Encodes numbers into a byte array supplied by the caller, starting at an offset, in big-endian
 * or little-endian order. Each method returns the offset just past the bytes it wrote, so calls
 * chain as offset = WriteUint16ToBig(msg, offset, x). Overloads for wider types cast the value
 * down, keeping only its low bits, and pass it to the matching narrower overload; overloads for
 * narrower types pad the field with zero bytes instead of sign-extending. Float and double values
 * are written as their IEEE 754 bit patterns. No method checks bounds, so a write that runs past
 * the end throws ArrayIndexOutOfBoundsException after writing some of the bytes.
 */
package com.telvitor.aima.stack;

/**
 * can write data to aima's Stack.
 */
public class StackWriter {


  /**
     * Write double data into message.
     */
  public static int WriteUint64ToBig(byte msg[], int offset, double data) {
    // doubleToLongBits gives the IEEE 754 bit pattern with every NaN collapsed to one form; for
    // example, 1.0 becomes 0x3FF0000000000000, which is written as 3F F0 00 00 00 00 00 00.
    long _data = Double.doubleToLongBits(data);

    return WriteUint64ToBig(msg, offset, _data);
  }

  public static int WriteUint64ToBig(byte msg[], int offset, long data) {

    // Each byte cast keeps only the low 8 bits of the shifted value, so the sign bits brought in
    // by the signed shift never reach the output.
    msg[offset++] = (byte) (data >> 56);
    msg[offset++] = (byte) (data >> 48);
    msg[offset++] = (byte) (data >> 40);
    msg[offset++] = (byte) (data >> 32);
    msg[offset++] = (byte) (data >> 24);
    msg[offset++] = (byte) (data >> 16);
    msg[offset++] = (byte) (data >> 8);
    msg[offset++] = (byte) (data >> 0);
    return offset;
  }


  public static int WriteUint32ToBig(byte msg[], int offset, long data) {
    // The cast keeps the low 32 bits; for example, 4294967295L becomes the int -1 and is written
    // as FF FF FF FF.
    int _data = (int) data;
    return WriteUint32ToBig(msg, offset, _data);
  }

  public static int WriteUint32ToBig(byte msg[], int offset, float data) {
    // For example, 1.0f has the bits 0x3F800000 and is written as 3F 80 00 00.
    return WriteUint32ToBig(msg, offset, Float.floatToIntBits(data));
  }

  public static int WriteUint32ToBig(byte msg[], int offset, int data) {
    msg[offset++] = (byte) (data >> 24);
    msg[offset++] = (byte) (data >> 16);
    msg[offset++] = (byte) (data >> 8);
    msg[offset++] = (byte) (data >> 0);
    return offset;
  }

  public static int WriteUint32ToBig(byte msg[], int offset, short data) {
    // The two high bytes are zeros instead of copies of the sign bit, so a short of -1 is written
    // as 00 00 FF FF.
    msg[offset++] = 0;
    msg[offset++] = 0;
    msg[offset++] = (byte) (data >> 8);
    msg[offset++] = (byte) (data >> 0);
    return offset;
  }

  public static int WriteUint32ToBig(byte msg[], int offset, byte data) {
    // Byte -1 is written as 00 00 00 FF, with no sign extension.
    msg[offset++] = 0;
    msg[offset++] = 0;
    msg[offset++] = 0;
    msg[offset++] = (data);
    return offset;

  }

  public static int WriteUint16ToBig(byte msg[], int offset, long data) {
    // The cast keeps the low 16 bits; for example, 0x12345 is written as 23 45.
    short _data = (short) data;
    return WriteUint16ToBig(msg, offset, _data);
  }

  public static int WriteUint16ToBig(byte msg[], int offset, int data) {
    short _data = (short) data;
    return WriteUint16ToBig(msg, offset, _data);
  }

  public static int WriteUint16ToBig(byte msg[], int offset, short data) {
    msg[offset++] = (byte) (data >> 8);
    msg[offset++] = (byte) (data >> 0);
    return offset;
  }

  public static int WriteUint16ToBig(byte msg[], int offset, byte data) {
    msg[offset++] = 0;
    msg[offset++] = data;
    return offset;

  }


  /**
   * The least significant byte goes first; for example, 0x0102 is written as 02 01 followed by six
   * zero bytes.
   */
  public static int WriteUint64ToLittle(byte msg[], int offset, long data) {
    msg[offset++] = (byte) (data >> 0);
    msg[offset++] = (byte) (data >> 8);
    msg[offset++] = (byte) (data >> 16);
    msg[offset++] = (byte) (data >> 24);
    msg[offset++] = (byte) (data >> 32);
    msg[offset++] = (byte) (data >> 40);
    msg[offset++] = (byte) (data >> 48);
    msg[offset++] = (byte) (data >> 56);
    return offset;
  }

  /**
   * Only the low 48 bits are written, and any higher bits of data are dropped.
   */
  public static int WriteUint48ToLittle(byte msg[], int offset, long data) {
    msg[offset++] = (byte) (data >> 0);
    msg[offset++] = (byte) (data >> 8);
    msg[offset++] = (byte) (data >> 16);
    msg[offset++] = (byte) (data >> 24);
    msg[offset++] = (byte) (data >> 32);
    msg[offset++] = (byte) (data >> 40);
    return offset;
  }

  public static int WriteUint32ToLittle(byte msg[], int offset, long data) {
    int _data = (int) data;
    return WriteUint32ToLittle(msg, offset, _data);
  }

  public static int WriteUint32ToLittle(byte msg[], int offset, int data) {
    msg[offset++] = (byte) (data >> 0);
    msg[offset++] = (byte) (data >> 8);
    msg[offset++] = (byte) (data >> 16);
    msg[offset++] = (byte) (data >> 24);
    return offset;
  }

  /**
   * A short of -1 is written as FF FF 00 00, with zero padding in the high bytes.
   */
  public static int WriteUint32ToLittle(byte msg[], int offset, short data) {

    msg[offset++] = (byte) (data >> 0);
    msg[offset++] = (byte) (data >> 8);
    msg[offset++] = 0;
    msg[offset++] = 0;
    return offset;
  }

  public static int WriteUint32ToLittle(byte msg[], int offset, byte data) {
    msg[offset++] = (data);
    msg[offset++] = 0;
    msg[offset++] = 0;
    msg[offset++] = 0;
    return offset;

  }

  public static int WriteUint16ToLittle(byte msg[], int offset, long data) {
    short _data = (short) data;
    return WriteUint16ToLittle(msg, offset, _data);
  }

  public static int WriteUint16ToLittle(byte msg[], int offset, int data) {
    short _data = (short) data;
    return WriteUint16ToLittle(msg, offset, _data);
  }

  public static int WriteUint16ToLittle(byte msg[], int offset, short data) {
    msg[offset++] = (byte) (data >> 0);
    msg[offset++] = (byte) (data >> 8);
    return offset;
  }

  public static int WriteUint16ToLittle(byte msg[], int offset, byte data) {
    msg[offset++] = (data);
    msg[offset++] = 0;
    return offset;

  }

  /**
   * The cast keeps the low 8 bits; for example, 300 (0x12C) is written as 0x2C.
   */
  public static int WriteUint8(byte msg[], int offset, long data) {
    byte _data = (byte) data;
    return WriteUint8(msg, offset, _data);
  }

  public static int WriteUint8(byte msg[], int offset, int data) {
    byte _data = (byte) data;
    return WriteUint8(msg, offset, _data);
  }

  public static int WriteUint8(byte msg[], int offset, short data) {
    byte _data = (byte) data;
    return WriteUint8(msg, offset, _data);
  }

  public static int WriteUint8(byte msg[], int offset, byte data) {
    msg[offset++] = (data);
    return offset;

  }

  public static int WriteByteArray(byte msg[], int offset, byte[] data, int offset2, int length) {
    // Copies length bytes of data, starting at offset2, into msg at offset.
    System.arraycopy(data, offset2, msg, offset, length);
    return offset + length;
  }

  public static int WriteByteArray(byte msg[], int offset, byte[] data) {
    // The whole of data is copied, so data must be non-null.
    System.arraycopy(data, 0, msg, offset, data.length);
    return offset + data.length;
  }

  /**
   * Right-aligns data in a field of mLength bytes: it copies from the last byte backward, fills
   * leading positions with zeros when data is shorter, and drops the leading bytes of data when it
   * is longer. For example, with mLength 4, {01, 02} becomes 00 00 01 02, and {01, 02, 03, 04, 05}
   * becomes 02 03 04 05.
   */
  public static int WriteBigInteger2Byte(byte msg[], int offset, int mLength, byte data[]) {
    for (int i = 0; i < mLength; i++) {
      if (data.length - i > 0)
        msg[offset + mLength - 1 - i] = data[data.length - 1 - i];
      else
        msg[offset + mLength - 1 - i] = 0x00;
    }
    return offset + mLength;
  }

  public static int WriteUint48ToBig(byte msg[], int offset, long data) {
    // This is the big-endian 48-bit layout that ReadBig2Uint48 decodes, with the byte at bit 40
    // first.
    msg[offset++] = (byte) (data >> 40);
    msg[offset++] = (byte) (data >> 32);
    msg[offset++] = (byte) (data >> 24);
    msg[offset++] = (byte) (data >> 16);
    msg[offset++] = (byte) (data >> 8);
    msg[offset++] = (byte) (data >> 0);
    return offset;
  }

}
