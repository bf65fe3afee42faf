/*
 * Stores and reads BrokenHistoryUploadDB rows through DBHelper. Each method opens the database,
 * runs one statement and closes it, so no connection is held between calls. Each row holds a
 * cause, an address and a date, and deletion matches on the date text alone.
 */
package com.telvitor.aima.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvitor.aima.db.DBHelper;
import com.telvitor.aima.entity.BrokenHistoryUpload;

import java.util.ArrayList;
import java.util.List;

public class BrokenHistoryUploadDao {

	private DBHelper dbHelper;

	public BrokenHistoryUploadDao(Context context) {
		this.dbHelper = new DBHelper(context);
	}
	
	/**
	 * 保存故障记录
	 * @param cause
	 * @param address
	 * @param date
	 */
	public void addData(String cause, String address, String date){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// All three columns are NOT NULL, so a null argument makes the insert fail with an SQLite
		// constraint error.
		db.execSQL("insert into BrokenHistoryUploadDB (cause,address,date) values(?,?,?)", new Object[]{cause,address,date});
		db.close();
	}
	
	/**
	 * 删除相应的故障记录
	 * @param date
	 */
	public void deleteData(String date){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deletes every row with this exact date, whatever its cause or address.
		db.execSQL("delete from BrokenHistoryUploadDB where date = ?",new String[]{date});
		db.close();
	}
	
	/**
	 * 清空所有数据
	 */
	public void deleteAll(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("delete from BrokenHistoryUploadDB;");
		db.close();
	}
	
	/**
	 * 查询所有故障记录
	 */
	public List<BrokenHistoryUpload> queryAllData() {
		List<BrokenHistoryUpload> history = new ArrayList<BrokenHistoryUpload>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// No ORDER BY is given, so row order is SQLite's own; ids are not copied into
		// BrokenHistoryUpload.
		Cursor cursor = db.rawQuery("select * from BrokenHistoryUploadDB", null);
		while (cursor.moveToNext()) {
			BrokenHistoryUpload his = new BrokenHistoryUpload();
			his.setCause(cursor.getString(cursor.getColumnIndex("cause")));
			his.setAddress(cursor.getString(cursor.getColumnIndex("address")));
			his.setDate(cursor.getString(cursor.getColumnIndex("date")));
			history.add(his);
		}
		// The cursor is closed before its database; an empty table gives an empty list.
		cursor.close();
		db.close();
		return history;
	}	
}
