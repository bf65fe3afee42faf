package com.telvitor.aima.interfaces;

/**
 * Implemented by fragments so the activity can pass them the data it receives.
 */
public interface OnMainListener {

	void recvData(byte[] data);
}
