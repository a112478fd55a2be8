/*
 * Persists display styles in a flat Styles table holding one row per style property, and rebuilds
 * them as a map from style name to Style. Saving replaces the whole table in a single transaction;
 * loading reads the shared group 0 plus one requested group, sorted so each style's rows arrive
 * together and fold into one Style object.
 */
package com.tallevel.noticiasplay.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tallevel.grdroid.log.Log;
import com.tallevel.grdroid.utilerias.Utilities;
import com.tallevel.noticiasplay.objects.Style;
import com.tallevel.noticiasplay.objects.Style.Property;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StylesDAO {

	private static final String TAG = "StylesDAO"; //$NON-NLS-1$

	private SQLiteDatabase db;

	public StylesDAO(SQLiteDatabase db) {
		super();
		this.db = db;
	}

	private void buildProperty(Property property, Cursor cursor){
		property.setColor(cursor.getInt(cursor.getColumnIndex("color"))); //$NON-NLS-1$
		property.setBgColor(cursor.getInt(cursor.getColumnIndex("bgcolor"))); //$NON-NLS-1$
		property.setSize(cursor.getInt(cursor.getColumnIndex("size"))); //$NON-NLS-1$
		property.setMaring(cursor.getInt(cursor.getColumnIndex("margin"))); //$NON-NLS-1$
		property.setRadius(cursor.getInt(cursor.getColumnIndex("radius"))); //$NON-NLS-1$
		property.setBold(cursor.getInt(cursor.getColumnIndex("bold"))); //$NON-NLS-1$
		property.setAlways(cursor.getInt(cursor.getColumnIndex("always"))); //$NON-NLS-1$
		property.setScale(cursor.getInt(cursor.getColumnIndex("scale"))); //$NON-NLS-1$
	}

	/**
	 * Relies on rows of one styleId being consecutive, which the grupo, styleId sort in
	 * getStyleList provides; a new Style starts each time styleId changes, and every row then
	 * fills the named property of the current style.
	 */
	private Map<String, Style> buildStyles(Cursor cursor) {
		Map<String, Style> styles = new HashMap<String, Style>();
		Style style = null;
		// Holds the styleId of the style being filled; each row's styleId is compared with it to
		// detect the start of a new style.
		int currentStyle = -1;
		int aux;

		while (cursor.moveToNext()) {

			if (currentStyle != (aux = cursor.getInt(cursor.getColumnIndex("styleId")))){ //$NON-NLS-1$
				currentStyle = aux;
				String name = cursor.getString(cursor.getColumnIndex("style")); //$NON-NLS-1$
				style = Style.getStyle("", name); //$NON-NLS-1$
				style.setLayout(cursor.getInt(cursor.getColumnIndex("layout"))); //$NON-NLS-1$
				style.setId(currentStyle);
				style.setGroup(cursor.getInt(cursor.getColumnIndex("grupo"))); //$NON-NLS-1$

				// Keyed by name, so a later style with the same name replaces an earlier one: when
				// group 0 and the requested group both define a name, the group sorted later wins.
				styles.put(name, style);
			}
			
			Property property = style.getProperty(cursor.getString(cursor.getColumnIndex("property"))); //$NON-NLS-1$
			buildProperty(property, cursor);
		}
		return styles;
	}

	private ContentValues getStyleContent(Property property, String styleName, int group, int layout, int id){
		final ContentValues values = new ContentValues();

		values.put("style", styleName); //$NON-NLS-1$
		values.put("property", property.getName()); //$NON-NLS-1$
		values.put("styleId", id); //$NON-NLS-1$
		values.put("grupo", group); //$NON-NLS-1$
		values.put("color", property.getColor()); //$NON-NLS-1$
		values.put("bgcolor", property.getBgColor()); //$NON-NLS-1$
		values.put("size", property.getSize()); //$NON-NLS-1$
		values.put("margin", property.getMaring()); //$NON-NLS-1$
		values.put("radius", property.getRadius()); //$NON-NLS-1$
		// SQLite stores these booleans as 1 or 0, which buildProperty reads back with getInt.
		values.put("bold", property.isBold()); //$NON-NLS-1$
		values.put("always", property.isAlways()); //$NON-NLS-1$
		values.put("layout", layout); //$NON-NLS-1$
		values.put("scale", property.getScale()); //$NON-NLS-1$

		return values;
	}
	
	public boolean saveStyles(List<Style> styles){
		boolean ok = false;
		
		db.beginTransaction();
		try {
			
			// With a null or empty list nothing is deleted and the transaction ends unmarked, so
			// existing styles stay and false is returned.
			if (!Utilities.isNullorEmptyList(styles)) {
				// Clearing before inserting makes the save a full replacement; on any exception
				// the delete is rolled back along with the inserts.
				db.delete("Styles", null, null); //$NON-NLS-1$
				for (Style style : styles) {
					int layout = style.getLayout();
					String styleName = style.getName();
					Map<String, Property> properties = style.getProperties();
					
					for (String key : properties.keySet()) {
						Property property = properties.get(key);
						db.insert("Styles", null,  //$NON-NLS-1$
								  getStyleContent(property, styleName, style.getGroup(), layout, style.getId()));
					}
				}
				db.setTransactionSuccessful();
				ok = true;
			}

		} catch (Exception e) {
			Log.e(TAG, "Ex saving styles " + e.getMessage()); //$NON-NLS-1$
			ok = false;
		} finally {
			db.endTransaction();
		}
		
		return ok;
	}
	
	public boolean hasStyles(){
		int cantidad = 0;
		try {
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM Styles", null); //$NON-NLS-1$
			if (c.moveToFirst()) {
				cantidad = c.getInt(0);
			}
			c.close();
		} catch (SQLException e) {
			Log.e(TAG, "Ex counting styles " + e.getMessage()); //$NON-NLS-1$
		}
		
		// A failed count leaves zero, so errors report no styles.
		return cantidad > 0;
	}
	
	public Map<String, Style> getStyleList(int idGroup) {
		Map<String, Style> styles = new HashMap<String, Style>();
		try {
			// Group 0 rows are always included alongside the requested group; if the query or
			// build fails, the empty map created above is returned.
			Cursor cursor = db.query("Styles", null,  //$NON-NLS-1$
					"grupo = ? OR grupo = ?", //$NON-NLS-1$
					new String[] {"0", String.valueOf(idGroup)}, null, null, "grupo, styleId"); //$NON-NLS-1$ //$NON-NLS-2$

			styles = buildStyles(cursor);
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception retrieving config " + e.getMessage()); //$NON-NLS-1$
		} 
		
		return styles;
	}
}
