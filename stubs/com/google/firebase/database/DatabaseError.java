package com.google.firebase.database;

/**
 * Stand-in for a Realtime Database error: why a read failed.
 */
public class DatabaseError
{
    private final String message;

    DatabaseError(String message)
    {
        this.message = message;
    }

    @Override
    public String toString()
    {
        return message;
    }
}
