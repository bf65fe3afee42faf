package com.telvitor.aima.stack;

/**
 * A mutable int, used by StackReader and StackWriter to hand back the offset after a read or write.
 */
public class StackInteger {

  private int value;

  public StackInteger(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public void setValue(int value) {
    this.value = value;
  }
}
