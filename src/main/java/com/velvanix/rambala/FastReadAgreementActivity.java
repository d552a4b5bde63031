/*
 * Shows one agreement document as HTML in a WebView. The AGT_TYPE extra chooses the raw resource
 * and toolbar title. The file is read line by line, and the app-name and date markers from
 * FastConsts are replaced before the text is loaded. The toolbar's up arrow acts as the back
 * button.
 */
package com.velvanix.rambala;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class FastReadAgreementActivity extends AppCompatActivity
{



    WebView wvAgt;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_read);
        toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        wvAgt = findViewById(R.id.wvAgt);
        InputStream inputStream = null;
        Context context = getApplicationContext();
        // A missing extra defaults to the terms of use.
        int type = getIntent().getIntExtra(FastConsts.AGT_TYPE, FastConsts.AGT_TYPE_TERMS_OF_USE);
        // The title and the raw file are chosen together, so the heading always names the document
        // shown.
        if (type == FastConsts.AGT_TYPE_PRIVACY_POLICY)
        {
            getSupportActionBar().setTitle(R.string.fast_conf);
            inputStream = context.getResources().openRawResource(R.raw.privacy_policy);
        }
        else if (type == FastConsts.AGT_TYPE_TERMS_OF_USE)
        {
            getSupportActionBar().setTitle(R.string.fast_terms);
            inputStream = context.getResources().openRawResource(R.raw.terms_of_use);
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        // Read and close errors are ignored, and whatever text was read before an error is still
        // shown.
        try
        {
            String s;
            // readLine drops line terminators and nothing is put back, so "a" and "b" on two lines
            // become "ab".
            while ((s = br.readLine()) != null)
            {
                sb.append(s);
            }
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            try
            {
                br.close();
            }
            catch (Exception ignored)
            {
            }
        }


        // The app name placeholders are filled in with the English app name
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        // Only a copy of the configuration changes, so the activity keeps the device locale and
        // only this lookup of app_name uses English resources.
        conf.setLocale(Locale.ENGLISH);
        context = context.createConfigurationContext(conf);
        String appName = context.getResources().getString(R.string.app_name);
        String appNameUppercase = appName.toUpperCase();
        // replaceAll treats each marker as a regular expression; the markers are only letters and
        // underscores, so they match literally. The uppercase marker goes first because the other
        // marker is its prefix.
        String mod_data = sb.toString()
                .replaceAll(FastConsts.AGT_APP_NAME_UPPERCASE, appNameUppercase)
                .replaceAll(FastConsts.AGT_APP_NAME, appName)
                .replaceAll(FastConsts.AGT_DATE_OLD, FastConsts.AGT_DATE_NEW);
        wvAgt.loadDataWithBaseURL(null, mod_data, "text/html", "utf-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The home item is the up arrow enabled on the action bar above.
            case android.R.id.home:
            {
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }


}
