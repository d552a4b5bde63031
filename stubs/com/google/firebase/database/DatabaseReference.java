package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Realtime Database reference to the root: reads the whole tree once, off the
 * main thread, and answers on the main thread.
 */
public class DatabaseReference
{
    private final String url;

    DatabaseReference(String url)
    {
        this.url = url;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener)
    {
        Handler main = new Handler(Looper.getMainLooper());
        if (url == null)
        {
            main.post(() -> listener.onCancelled(new DatabaseError("firebase.database.url is not set")));
            return;
        }
        new Thread(() -> {
            try (InputStream in = new URL(url + ".json").openStream())
            {
                JSONObject tree = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                main.post(() -> listener.onDataChange(new DataSnapshot(tree)));
            }
            catch (Exception e)
            {
                main.post(() -> listener.onCancelled(new DatabaseError(e.toString())));
            }
        }).start();
    }
}
