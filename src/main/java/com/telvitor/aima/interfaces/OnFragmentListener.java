package com.telvitor.aima.interfaces;

/**
 * Implemented by the activity so its fragments can send commands to the vehicle.
 */
public interface OnFragmentListener {

	void sendMessage(byte[] message);
}
