package com.telvitor.aima.entity;

/**
 * The raw values of one detail frame, passed from the receiving thread to the UI handler.
 */
public class Data {

	private int mTemperature;
	private int mEnergy;
	private int mSpeed;
	private int mState;

	public int getmTemperature() {
		return mTemperature;
	}

	public void setmTemperature(int mTemperature) {
		this.mTemperature = mTemperature;
	}

	public int getmEnergy() {
		return mEnergy;
	}

	public void setmEnergy(int mEnergy) {
		this.mEnergy = mEnergy;
	}

	public int getmSpeed() {
		return mSpeed;
	}

	public void setmSpeed(int mSpeed) {
		this.mSpeed = mSpeed;
	}

	public int getmState() {
		return mState;
	}

	public void setmState(int mState) {
		this.mState = mState;
	}
}
