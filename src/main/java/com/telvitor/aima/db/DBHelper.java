/*
 * Creates the app's SQLite database at version 2 with two tables, both keyed by autoincrement ids:
 * BrokenHistoryDB holds content and date text, and BrokenHistoryUploadDB holds cause, address and
 * date text.
 */
package com.telvitor.aima.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "lvlingbjq.db";
	
	private static final int DATABASE_VERSION = 2;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table BrokenHistoryDB "
				+ "(id integer primary key autoincrement,"
				+ "content text not null,"
				+ "date text not null)");
		db.execSQL("create table BrokenHistoryUploadDB "
				+ "(id integer primary key autoincrement,"
				+ "cause text not null,"
				+ "address text not null, "
				+ "date text not null)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
