package com.telvitor.aima.interfaces;

/**
 * Receives what the Bluetooth service broadcasts: raw data frames and connection states.
 */
public interface OnServiceListen {

	void receSrcData(byte[] data);

	void receStateData(int state);
}
