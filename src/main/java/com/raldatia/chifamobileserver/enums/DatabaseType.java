/*
 * Four fixed type constants with no fields or behavior of their own.
 */
package com.raldatia.chifamobileserver.enums;

public enum DatabaseType {
    Firebird, AccessDB, SQLite, ChifaMdb
}
