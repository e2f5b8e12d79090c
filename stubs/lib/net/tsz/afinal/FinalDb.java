// Stand-in for afinal's FinalDb: objects stored in an Android SQLite database, a table per entity class (its simple
// name) made on first use, a column per declared field (String TEXT, int/Integer/long/Long INTEGER) and `id` the key
// the database sets. Values go in as parameters; the where and orderBy strings are used as given.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FinalDb {
	private static final Map<String, FinalDb> DATABASES = new HashMap<String, FinalDb>();

	private final SQLiteOpenHelper helper;
	private final Set<Class<?>> tables = new HashSet<Class<?>>();

	private FinalDb(Context context, String dbName) {
		helper = new SQLiteOpenHelper(context.getApplicationContext(), dbName, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** One FinalDb (and connection) per database file. */
	public static synchronized FinalDb create(Context context, String dbName) {
		String path = context.getDatabasePath(dbName).getAbsolutePath();
		FinalDb finalDb = DATABASES.get(path);
		if (finalDb == null) {
			finalDb = new FinalDb(context, dbName);
			DATABASES.put(path, finalDb);
		}
		return finalDb;
	}

	/** Inserts the object as a new row and sets its id field to the row's id. */
	public void save(Object entity) {
		long id = db(entity.getClass()).insertOrThrow(entity.getClass().getSimpleName(), "id", values(entity));
		try {
			Field idField = entity.getClass().getDeclaredField("id");
			idField.setAccessible(true);
			if (idField.getType() == long.class || idField.getType() == Long.class) {
				idField.set(entity, id);
			} else {
				idField.set(entity, (int) id);
			}
		} catch (NoSuchFieldException e) {
			// an entity without an id field keeps none
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return findAllByWhere(clazz, null, null);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
		return findAllByWhere(clazz, strWhere, null);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String orderBy) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = db(clazz).query(clazz.getSimpleName(), null, strWhere, null, null, null, orderBy);
		try {
			while (cursor.moveToNext()) {
				T entity = clazz.getDeclaredConstructor().newInstance();
				for (Field field : fields(clazz, true)) {
					int column = cursor.getColumnIndex(field.getName());
					if (column < 0 || cursor.isNull(column)) {
						continue;
					}
					Class<?> type = field.getType();
					if (type == String.class) {
						field.set(entity, cursor.getString(column));
					} else if (type == long.class || type == Long.class) {
						field.set(entity, cursor.getLong(column));
					} else {
						field.set(entity, cursor.getInt(column));
					}
				}
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	/** Writes the object's non-null fields (never id) into the rows that strWhere selects. */
	public void update(Object entity, String strWhere) {
		ContentValues values = values(entity);
		if (values.size() > 0) {
			db(entity.getClass()).update(entity.getClass().getSimpleName(), values, strWhere, null);
		}
	}

	public void deleteAll(Class<?> clazz) {
		deleteByWhere(clazz, null);
	}

	public void deleteByWhere(Class<?> clazz, String strWhere) {
		db(clazz).delete(clazz.getSimpleName(), strWhere, null);
	}

	/** The database, with the table of clazz made if it is not there yet. */
	private SQLiteDatabase db(Class<?> clazz) {
		SQLiteDatabase db = helper.getWritableDatabase();
		synchronized (tables) {
			if (!tables.contains(clazz)) {
				StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(clazz.getSimpleName())
						.append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
				for (Field field : fields(clazz, false)) {
					sql.append(", ").append(field.getName())
							.append(field.getType() == String.class ? " TEXT" : " INTEGER");
				}
				db.execSQL(sql.append(")").toString());
				tables.add(clazz);
			}
		}
		return db;
	}

	/** The stored fields of clazz: declared, not static, of a column type; id only when withId. */
	private static List<Field> fields(Class<?> clazz, boolean withId) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : clazz.getDeclaredFields()) {
			Class<?> type = field.getType();
			boolean column = type == String.class || type == int.class || type == Integer.class
					|| type == long.class || type == Long.class;
			if (!column || Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
					|| (!withId && field.getName().equals("id"))) {
				continue;
			}
			field.setAccessible(true);
			fields.add(field);
		}
		return fields;
	}

	/** The non-null field values of entity, id left out. */
	private static ContentValues values(Object entity) {
		ContentValues values = new ContentValues();
		try {
			for (Field field : fields(entity.getClass(), false)) {
				Object value = field.get(entity);
				if (value instanceof String) {
					values.put(field.getName(), (String) value);
				} else if (value != null) {
					values.put(field.getName(), ((Number) value).longValue());
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}
}
