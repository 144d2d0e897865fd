/*
 * Holds SQL keyword fragments that callers join into statements by plain string concatenation.
 * Most fragments carry their own surrounding spaces, so pieces can be appended without adding
 * separators. For example, CREATE_TABLE + "t" + LEFT_PARENTHESIS + "_id" + PRIMARY_KEY + "name" +
 * TEXT_NOT_NULL + RIGHT_PARENTHESIS gives "CREATE TABLE t (_id INTEGER PRIMARY KEY, name TEXT NOT
 * NULL)". The _COMMA variants end with ", " for every column but the last, which takes the variant
 * without the comma.
 */
package com.norbelor.lib.content.provider;

public interface SqlConstants {

    // ---------------------------------
    // Misc

    String LEFT_PARENTHESIS     = " (";
    /**
     * Carries no leading space, so it closes a list directly after the last column type.
     */
    String RIGHT_PARENTHESIS    = ")";

    String EXISTS           = " EXISTS ";
    String IF_NOT_EXISTS    = " IF NOT EXISTS ";
    String IF_EXISTS        = " IF EXISTS ";
    String COMMA            = ", ";
    
    String CREATE_TABLE                     = "CREATE TABLE ";
    /**
     * The two fragments both contribute a space, so the result has two spaces between TABLE and
     * IF, which SQL tokenizing ignores.
     */
    String CREATE_TABLE_IF_NOT_EXISTS       = "CREATE TABLE " + IF_NOT_EXISTS;
    /**
     * Already ends with ", ", so a column declared with it cannot be the last one in a list.
     */
    String PRIMARY_KEY                      = " INTEGER PRIMARY KEY, ";
    String TEXT                             = " TEXT ";
    String TEXT_COMMA                       = " TEXT " + COMMA;
    String INTEGER                          = " INTEGER ";
    String INTEGER_COMMA                    = " INTEGER " + COMMA;
    String TEXT_NOT_NULL                    = " TEXT NOT NULL";
    String TEXT_NOT_NULL_COMMA              = " TEXT NOT NULL, ";
    String INTEGER_NOT_NULL                 = " INTEGER NOT NULL";
    String INTEGER_NOT_NULL_COMMA           = " INTEGER NOT NULL, ";
    String DEFAULT = "DEFAULT ";
    /**
     * The DEFAULT variants expand to, for example, " INTEGER DEFAULT 0".
     */
    String INT_DEFAULT_0                    = " INTEGER " + DEFAULT + "0";
    String INT_DEFAULT_1                    = " INTEGER " + DEFAULT + "1";
    String INT_DEFAULT_MINUS_1              = " INTEGER " + DEFAULT + "-1";
    String INT_DEFAULT_0_COMMA              = " INTEGER " + DEFAULT + "0, ";
    String INT_DEFAULT_1_COMMA              = " INTEGER " + DEFAULT + "1, ";
    String INT_DEFAULT_MINUS_1_COMMA        = " INTEGER " + DEFAULT + "-1, ";
    
    String BLOB = " BLOB ";
    String BLOB_COMMA = " BLOB " + COMMA;

    String TEXT_PRIMARY_KEY_COMMA           = " TEXT PRIMARY KEY, ";

    String DROP_TABLE = "DROP TABLE ";
    String DROP_VIEW = "DROP VIEW ";
    String DROP_INDEX = "DROP INDEX ";

    String ALTER_TABLE = "ALTER TABLE ";
    String ADD_COLUMN = " ADD COLUMN ";

    String CREATE_INDEX = "CREATE INDEX ";
    String CREATE_UNIQUE_INDEX = "CREATE UNIQUE INDEX ";
    String ON = " ON ";

    String CREATE_TRIGGER = "CREATE TRIGGER ";

    String BEFORE = " BEFORE ";
    String AFTER = " AFTER ";
    String INSTEAD_OF = " INSTEAD OF ";

    String DELETE = " DELETE ";
    /**
     * Joins to " DELETE FROM ", and UPDATE_OF joins to " UPDATE  OF " for trigger event clauses.
     */
    String DELETE_FROM = DELETE + "FROM ";
    String INSERT = " INSERT ";
    String UPDATE = " UPDATE ";
    String OF = " OF ";
    String UPDATE_OF = UPDATE + OF;

    String FOR_EACH_ROW = " FOR EACH ROW ";

    String CASE = " CASE ";
    String WHEN = " WHEN ";
    String THEN = " THEN ";
    String ELSE = " ELSE ";

    String BEGIN = " BEGIN ";
    String END = " END ";
    /**
     * Separates statements inside a trigger's BEGIN and END.
     */
    String SEMICOLON = "; ";

    /**
     * OLD and NEW end in a dot so a column name can follow directly inside a trigger body.
     */
    String OLD = " OLD.";
    String NEW = " NEW.";

    String SET = " SET ";

    String SELECT = " SELECT ";
    String SELECT_X = " SELECT * ";
    String FROM = " FROM ";
    String WHERE = " WHERE ";
    String MIN = " MIN ";
    /**
     * The function-call fragments open the parenthesis with no space after it; the caller closes
     * it with RIGHT_PARENTHESIS.
     */
    String MIN_LEFT_PARENTHESIS = " MIN(";
    String MAX = " MAX ";
    String MAX_LEFT_PARENTHESIS = " MAX(";
    String ASC = " ASC";
    String DESC = " DESC";
    String OR = " OR ";
    String AND = " AND ";
    String LIMIT = " LIMIT ";
    String LIMIT_1 = " LIMIT 1";
    String AS = " AS ";
    String IN = " IN ";
    String IN_LEFT_PARENTHESIS = " IN(";
    String NOT = " NOT ";
    String NOT_IN_LEFT_PARENTHESIS = " NOT IN(";
    String GROUP_BY = " GROUP BY ";

    int BOOLEAN_TRUE_INT = 1;
    /**
     * Booleans are stored as integers, so these give "1" and "0" for use in selection arguments
     * and values.
     */
    String BOOLEAN_TRUE = String.valueOf(BOOLEAN_TRUE_INT);
    int BOOLEAN_FALSE_INT = 0;
    String BOOLEAN_FALSE = String.valueOf(BOOLEAN_FALSE_INT);
    String INT_ZERO = String.valueOf(0);
    String INSERT_INTO = "INSERT INTO ";
    String VALUES = " VALUES ";
    String IS_NULL = " IS NULL ";
    String IS_NOT_NULL = " IS NOT NULL ";
    String ORDER_BY = " ORDER BY ";
    String COUNT_X = " COUNT(*) ";
    String DISTINCT = "DISTINCT ";
    String UNION = " UNION ";
    /**
     * Has no trailing space, so a view name appended directly needs its own leading space; the IF
     * NOT EXISTS form does supply one.
     */
    String CREATE_VIEW = "CREATE VIEW";
    String CREATE_VIEW_IF_NOT_EXISTS = CREATE_VIEW + IF_NOT_EXISTS;

    String NULL = " NULL";

    String LEFT_JOIN = " LEFT JOIN ";

    String TRIM = " TRIM ";
    String TRIM_LEFT_PARENTHESIS = " TRIM(";

    String SUM_LEFT_PARENTHESIS = " SUM(";

    String INSTR = " INSTR ";
    String LIKE = " LIKE ";
    String GLOB = " GLOB ";
}
