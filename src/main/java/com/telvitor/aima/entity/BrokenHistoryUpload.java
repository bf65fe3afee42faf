package com.telvitor.aima.entity;

/**
 * One fault waiting to be uploaded: its cause, the vehicle's address and the time.
 */
public class BrokenHistoryUpload {

	private String cause;
	private String address;
	private String date;

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
