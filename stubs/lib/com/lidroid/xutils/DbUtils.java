// Stand-in for xUtils 2's DbUtils: saves objects as rows of the database "xUtils.db" through the FinalDb stand-in.
package com.lidroid.xutils;

import android.content.Context;
import android.util.Log;

import com.lidroid.xutils.exception.DbException;

import net.tsz.afinal.FinalDb;

public class DbUtils {
	private final FinalDb finalDb;
	private boolean debug;

	private DbUtils(FinalDb finalDb) {
		this.finalDb = finalDb;
	}

	public static DbUtils create(Context context) {
		return new DbUtils(FinalDb.create(context, "xUtils.db"));
	}

	/** Each save is a single insert, so there is no transaction to allow or refuse. */
	public DbUtils configAllowTransaction(boolean allowTransaction) {
		return this;
	}

	public DbUtils configDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	/** Stores the object as a row of its class's table and sets its id. */
	public void saveBindingId(Object entity) throws DbException {
		try {
			finalDb.save(entity);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
		if (debug) {
			Log.d("DbUtils", "saved " + entity.getClass().getSimpleName());
		}
	}
}
