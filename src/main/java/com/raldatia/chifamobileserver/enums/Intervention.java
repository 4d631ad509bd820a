/*
 * Three intervention kinds; the client REST endpoint records CLIENT_INTERVENTION through
 * FirebaseFunctionsService.
 */
package com.raldatia.chifamobileserver.enums;

public enum Intervention {
    SERVER_INTERVENTION,
    CLIENT_INTERVENTION,
    MIGRATION_INTERVENTION
}
