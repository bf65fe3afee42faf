package com.telvitor.aima.entity;

/**
 * One fault record: its text and the time it was recorded.
 */
public class BrokenHistory {

	private String mContent;
	private String mDate;

	public String getmContent() {
		return mContent;
	}

	public void setmContent(String mContent) {
		this.mContent = mContent;
	}

	public String getmDate() {
		return mDate;
	}

	public void setmDate(String mDate) {
		this.mDate = mDate;
	}
}
