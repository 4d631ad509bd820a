/*
 * Three fixed constants with no fields or behavior of their own.
 */
package com.raldatia.chifamobileserver.enums;

public enum Database {
    OFFICINE_GDB, STOCK_MDB, APP_CHIFA_MDB
}
