/*
 * Stores and reads BrokenHistoryDB rows through DBHelper. Each method opens the database, runs one
 * statement and closes it again, so no connection is held between calls. Rows are picked for
 * deletion only by their exact date text.
 */
package com.telvitor.aima.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvitor.aima.db.DBHelper;
import com.telvitor.aima.entity.BrokenHistory;

import java.util.ArrayList;
import java.util.List;

public class BrokenHistoryDao {

	private DBHelper dbHelper;

	public BrokenHistoryDao(Context context) {
		this.dbHelper = new DBHelper(context);
	}
	
	/**
	 * 保存故障记录
	 * @param content
	 * @param date
	 */
	public void addData(String content, String date){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("insert into BrokenHistoryDB (content,date) values(?,?)", new Object[]{content,date});
		db.close();
	}
	
	/**
	 * 删除相应的故障记录
	 * @param date
	 */
	public void deleteData(String date){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Every row whose date matches exactly is removed, so several records sharing one date go
		// together.
		db.execSQL("delete from BrokenHistoryDB where date = ?",new String[]{date});
		db.close();
	}
	
	/**
	 * 清空所有数据
	 */
	public void deleteAll(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("delete from BrokenHistoryDB;");
		db.close();
	}
	
	/**
	 * 查询所有故障记录
	 */
	public List<BrokenHistory> queryAllData() {
		List<BrokenHistory> history = new ArrayList<BrokenHistory>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// No ORDER BY is given, so rows come back in SQLite's own order; the id column is not
		// copied into BrokenHistory.
		Cursor cursor = db.rawQuery("select * from BrokenHistoryDB", null);
		while (cursor.moveToNext()) {
			BrokenHistory his = new BrokenHistory();
			his.setmContent(cursor.getString(cursor.getColumnIndex("content")));
			his.setmDate(cursor.getString(cursor.getColumnIndex("date")));
			history.add(his);
		}
		// The cursor is closed before its database; an empty table returns an empty list, not
		// null.
		cursor.close();
		db.close();
		return history;
	}	
}
