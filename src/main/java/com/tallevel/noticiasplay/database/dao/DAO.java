/*
 * SQL fragments that the DAOs join into selection clauses, column definitions and raw queries.
 * Each ? needs a matching entry in the selection arguments, and the entries are bound in the order
 * the marks appear.
 */
package com.tallevel.noticiasplay.database.dao;

public class DAO {

    public static final String PRM_EQL = " = ?";
    public static final String PRM_EQLOR = " = ? OR ";
    public static final String PRM_DIFF = " != ?";
    /**
     * Ends in AND, so another condition must follow it. For example, "IdSeccion" + PRM_EQLAND +
     * "IdPagina" + PRM_EQL gives "IdSeccion = ? AND IdPagina = ?".
     */
    public static final String PRM_EQLAND = " = ? AND ";
    /**
     * Column definition fragments end with a comma, so the last column of a CREATE TABLE needs a
     * different ending.
     */
    public static final String PRM_TXTNN = " TEXT NOT NULL, ";
    public static final String PRM_TXT = " TEXT, ";
    public static final String PRM_INTEGERNN = " INTEGER NOT NULL, ";
    public static final String PRM_INTEGER = " INTEGER, ";
    public static final String PRM_LIKE = " Like ?";
    public static final String PRM_LIKEOR = " Like ? OR ";
    protected static final String Q_MRK = " ? ";
    protected static final String LEFT_JOIN = " LEFT JOIN ";
    protected static final String INNER_JOIN = " INNER JOIN ";
    protected static final String ON = " ON ";
    protected static final String SELECT = "SELECT ";
    protected static final String FROM = " FROM ";
    protected static final String GROUP_BY = " GROUP BY ";
    protected static final String ORDER_BY = " ORDER BY ";
    protected static final String WHERE = " WHERE ";
    protected static final String ALL = " * ";
    protected static final String COMMA = ", ";
    protected static final String EQUALS = " = ";
    protected static final String AND = " AND ";
    protected static final String DOT = ".";
    protected static final String IN_2 = " IN(?,?) ";
    protected static final String IN = " IN ";
    protected static final String EQUALS_QM = " = ? ";
    protected static final String LIKE_QM = " LIKE ? ";
    /**
     * Matches the -1 that SQLiteDatabase.insert returns when a row could not be inserted.
     */
    protected static final int INVALID_ROW = -1;

}
