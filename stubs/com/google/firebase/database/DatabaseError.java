/*
 * Stands in for the Firebase SDK's database error. The local tree is always reachable, so nothing
 * here reports one.
 */
package com.google.firebase.database;

public class DatabaseError {

    // The error as an exception, to log.
    public RuntimeException toException() {
        return new RuntimeException("Database error");
    }
}
