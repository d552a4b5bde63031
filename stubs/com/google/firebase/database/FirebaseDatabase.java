package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database client. The database URL comes from the system
 * property firebase.database.url; the tree is read in the database's REST form (URL + ".json").
 */
public class FirebaseDatabase
{
    private final String url;

    private FirebaseDatabase(String url)
    {
        this.url = url;
    }

    public static FirebaseDatabase getInstance()
    {
        return new FirebaseDatabase(System.getProperty("firebase.database.url"));
    }

    public DatabaseReference getReference()
    {
        return new DatabaseReference(url);
    }
}
