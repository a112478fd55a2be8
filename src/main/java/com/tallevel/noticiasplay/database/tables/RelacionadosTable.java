/*
 * Defines the SQLite schema of the related-news table as column-name constants plus two static
 * helpers. create builds the table, and onUpgrade drops it and builds it again. Callers build
 * their queries from the same constants.
 */
package com.tallevel.noticiasplay.database.tables;

import android.database.sqlite.SQLiteDatabase;

/**
 * Tabla que almacena las noticias relacionadas.
 */
public class RelacionadosTable {

  public static final String T_NAME = "RelacionadosTable";
  public static final String C_ID = "Id";
  public static final String C_PARENT_ID = "ParentId";
  public static final String C_TITLE = "Title";
  public static final String C_IS3_IDFP = "Is3Idfp";
  public static final String C_IS3_FECHAPUB = "Is3FechaPub";
  public static final String C_REL2 = "IsRel2";
  public static final String C_COMMENTS = "Comments";
  public static final String C_HOUR = "Hour";
  public static final String C_URL = "Url";
  public static final String C_URL_IMAGE = "UrlImage";
  public static final String C_IT = "It";
  public static final String C_CATEGORY = "Category";
  public static final String C_SUMMARY = "Summary";
  public static final String C_PRODUCT_ID = "ProductId";
  public static final String C_MP3_URL = "Mp3Url";
  public static final String C_MP3_SHARE_PATH = "Mp3SharePath";
  public static final String C_SHARE_PATH = "SharePath";

  /**
   * Rows are keyed by the pair (Id, ParentId), so one Id may appear under several parents, but a
   * repeated pair makes a plain insert fail. Throws if the table already exists.
   */
  public static void create(final SQLiteDatabase db) {
    db.execSQL("CREATE TABLE " + T_NAME + " (" +
        C_ID + " INTEGER, " +
        C_PARENT_ID + " INTEGER, " +
        C_REL2 + " INTEGER, " +
        C_URL + " TEXT, " +
        C_IS3_IDFP + " TEXT, " +
        C_IS3_FECHAPUB + " TEXT, " +
        C_SHARE_PATH + " TEXT, " +
        C_TITLE + " TEXT, " +
        C_SUMMARY + " TEXT, " +
        C_CATEGORY + " TEXT, " +
        C_IT + " INTEGER, " +
        C_URL_IMAGE + " TEXT, " +
        C_COMMENTS + " TEXT, " +
        C_HOUR + " TEXT, " +
        C_MP3_URL + " TEXT, " +
        C_MP3_SHARE_PATH + " TEXT, " +
        C_PRODUCT_ID + " INTEGER, " +
        "PRIMARY KEY (" + C_ID + "," + C_PARENT_ID + ")" + ");");
  }

  /**
   * Whatever versions are passed, the table is dropped with all its rows and rebuilt empty. IF
   * EXISTS keeps the drop from failing when the table is absent.
   */
  public static void onUpgrade(final SQLiteDatabase db, final int db_version, final int code_version) {
    db.execSQL("DROP TABLE IF EXISTS " + T_NAME);
    create(db);
  }
}
