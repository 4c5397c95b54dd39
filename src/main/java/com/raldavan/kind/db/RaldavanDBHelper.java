/*
 * SQLite store in which each table holds a few lookup columns plus one model serialised as JSON
 * text. getDB hands out the writable database from a helper bound to the current
 * AppHelper.appContext. queryList, toJson and fromJson convert between models and that JSON by
 * reflecting over public instance fields. Model classes therefore need public fields and a public
 * no-argument constructor.
 */
package com.raldavan.kind.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raldavan.kind.config.AppHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/*-------------------------------------------------------------------------------------------------------------------
 @Class			-		RaldavanDBHelper.java
 @description	-		本地数据库: 各表存几个关键列和模型的JSON文本
 -------------------------------------------------------------------------------------------------------------------*/
public class RaldavanDBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "raldavan_kind.db";
	private static final int DB_VERSION = 1;

	private static RaldavanDBHelper mInstance = null;
	private static Context mContext = null;

	private RaldavanDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/** 应用的Context变化时(如重新启动应用)重新打开 */
	public static synchronized SQLiteDatabase getDB() {
		// The helper is rebuilt whenever AppHelper.appContext is a different object from the one
		// it was built with. Call getDB only after BaseApplication has set that context.
		if (mInstance == null || mContext != AppHelper.appContext) {
			mContext = AppHelper.appContext;
			mInstance = new RaldavanDBHelper(mContext);
		}
		return mInstance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only catalog is keyed by issueid; message and log key on an autoincrement id. The other
		// tables accept any number of rows for the same issue.
		db.execSQL("CREATE TABLE years (typeid INTEGER, json TEXT)");
		db.execSQL("CREATE TABLE yearcontext (typeid INTEGER, year INTEGER, magazinename TEXT, json TEXT)");
		db.execSQL("CREATE TABLE catalog (issueid TEXT PRIMARY KEY, json TEXT)");
		db.execSQL("CREATE TABLE buypackage (json TEXT)");
		db.execSQL("CREATE TABLE collection (issueid TEXT, json TEXT)");
		db.execSQL("CREATE TABLE readrecord (issueid TEXT, json TEXT)");
		db.execSQL("CREATE TABLE download (issueid INTEGER, progress INTEGER, json TEXT)");
		db.execSQL("CREATE TABLE message (id INTEGER PRIMARY KEY AUTOINCREMENT, status INTEGER, json TEXT)");
		db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** 第一列为JSON的查询, 按存入顺序返回模型列表 */
	public static <T> List<T> queryList(String sql, String[] args, Class<T> c) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = getDB().rawQuery(sql, args);
		// Only column 0 is read, so the SQL must select the JSON column first. The list order is
		// whatever the query's ORDER BY gives.
		while (cursor.moveToNext())
			list.add(fromJson(cursor.getString(0), c));
		cursor.close();
		return list;
	}

	public static String toJson(Object o) {
		try {
			return toJsonValue(o).toString();
		} catch (Exception e) {
			// Reflection and JSON errors are rethrown unchecked, so a model that cannot be
			// serialised fails the caller at once.
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T fromJson(String json, Class<T> c) {
		try {
			return (T) fromJsonValue(new JSONObject(json), c);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// 模型的public字段 <-> JSON
	private static Object toJsonValue(Object o) throws Exception {
		if (o == null)
			return JSONObject.NULL;
		if (o instanceof String || o instanceof Number || o instanceof Boolean)
			return o;
		if (o instanceof List) {
			JSONArray array = new JSONArray();
			for (Object item : (List<?>) o)
				array.put(toJsonValue(item));
			return array;
		}
		JSONObject json = new JSONObject();
		// getFields returns public fields, inherited ones included, so private and protected state
		// is never stored.
		for (Field f : o.getClass().getFields())
			if (!Modifier.isStatic(f.getModifiers()))
				json.put(f.getName(), toJsonValue(f.get(o)));
		return json;
	}

	private static Object fromJsonValue(Object v, Type type) throws Exception {
		if (v == null || v == JSONObject.NULL)
			return null;
		if (type instanceof ParameterizedType) {
			// Only the first type argument is used, which fits List<T> fields; the JSON value must
			// then be an array.
			Type itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
			JSONArray array = (JSONArray) v;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++)
				list.add(fromJsonValue(array.get(i), itemType));
			return list;
		}
		Class<?> c = (Class<?>) type;
		// toString also turns a stored number into text, so 42 read into a String field becomes
		// "42".
		if (c == String.class)
			return v.toString();
		if (c == int.class || c == Integer.class)
			return ((Number) v).intValue();
		if (c == long.class || c == Long.class)
			return ((Number) v).longValue();
		if (c == float.class || c == Float.class)
			return ((Number) v).floatValue();
		if (c == double.class || c == Double.class)
			return ((Number) v).doubleValue();
		if (c == boolean.class || c == Boolean.class)
			return v;
		JSONObject json = (JSONObject) v;
		Object o = c.newInstance();
		for (Field f : c.getFields()) {
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			Object value = fromJsonValue(json.opt(f.getName()), f.getGenericType());
			// Missing keys and JSON nulls leave the field at the value set by the no-argument
			// constructor, so an initialised empty data list stays empty rather than null.
			if (value != null)
				f.set(o, value);
		}
		return o;
	}
}
