package com.torrira.ucdroid.api;

import android.database.Cursor;

import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.core.UCodeException;

/**
 * CursorModelsは、データベースなどのカーソルからモデルへの変換クラスです。
 */
public class CursorModels {
	
	/**
	 * カーソルから識別子フィールドを読み取ります。
	 * @param c Cursor。
	 * @param idColname カラム名。
	 * @return UCode。変換できない場合はnull
	 */
	public static final UCode readIdentifier(Cursor c, String idColname){
		// Returns null only when UCode rejects the value. Exceptions thrown by the cursor read
		// still propagate.
		try {
			return new UCode(CursorReader.getString(c, idColname));
		} catch (UCodeException e) {
			return null;
		}
	}

}
