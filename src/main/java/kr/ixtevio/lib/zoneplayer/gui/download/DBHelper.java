/*
 * Serves as an abstract base for table-specific SQLite helpers that all share the database file
 * "lms_data.db" at version 1. Each subclass supplies its table name and key and implements the
 * insert, update, select and delete operations. The base class keeps the opened database in db and
 * offers a row count.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.data.BaseProvider;
import kr.ixtevio.lib.zoneplayer.interfaces.DBInterface;

public abstract class DBHelper extends SQLiteOpenHelper implements DBInterface
{

	String tableName;
	String tableKey;
	Context context;

	SQLiteDatabase db;

	/**
	 * onCreate is called here directly so that db is set on every construction. SQLiteOpenHelper
	 * itself calls onCreate only when the database file is first created. No table is created at
	 * this level.
	 */
	public DBHelper(Context context,String tableName, String tableKey)
	{
		super(context,"lms_data.db",null,1);
		this.context = context;
		this.tableName = tableName;
		this.tableKey = tableKey;
		onCreate(getWritableDatabase());
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase)
	{
		db = sqLiteDatabase;
	}

	/**
	 * Returns null unless a subclass overrides it.
	 */
	public <T>List<T> selectSearch(HashMap<String, String> param){
		return null;
	}

	abstract public <T> int insert(T data);

	abstract public <T> int update(T data);

	abstract public <T> void select(HashMap<String,String> params, BaseProvider.ProviderCallback<T> callback);

	abstract public <T> void select(BaseProvider.ProviderCallback<T> callback, String ...params);

	/**
	 * Returns 0 when the query yields no row or when the "cnt" column lookup throws. tableName is
	 * concatenated into the SQL, so it must be a valid table identifier.
	 */
	protected int getRowCount() {
		SQLiteDatabase db = getReadableDatabase();
		int               count = 0;

		try {
			Cursor cursor = db.rawQuery("SELECT count(*) AS cnt FROM " + tableName +"; ",null);
			if(cursor.moveToFirst()) {
				count = cursor.getInt(cursor.getColumnIndexOrThrow("cnt"));
			}
			cursor.close();
		} catch (IllegalArgumentException e) {
			count = 0;
		}

		return count;
	}

	abstract public <T> T select(int id);


	abstract public <T> int delete(T data);

	abstract public int deleteAll();
}
