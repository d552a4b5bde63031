/*
 * Shows the agreement screen. It has a greeting and one sentence in which the terms-of-use and
 * privacy-policy phrases become blue links; each link opens the reader screen with the matching
 * type. The button returns RESULT_OK to the caller and closes, and the login screen treats any
 * other result as refusal. Back has to be pressed twice within BACKPRESSDELAY milliseconds: the
 * second press closes the whole task, and the backPressed flag ties the first press to the delayed
 * reset.
 */
package com.velvanix.rambala;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class FastAcceptAgreementActivity extends AppCompatActivity
{



    TextView tvAgt, tvHi;
    /**
     * True from the first back press until the delayed Runnable clears it.
     */
    boolean backPressed;
    Button btn;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_agr);
        tvHi = findViewById(R.id.tvHi);
        tvAgt = findViewById(R.id.tvAcceptAgt);
        btn = findViewById(R.id.btnGo);
        tvHi.setText(getString(R.string.fast_hello, getString(R.string.app_name)));
        String terms = getString(R.string.fast_terms);
        String pp = getString(R.string.fast_conf);
        String t = getString(R.string.fast_agts, getString(R.string.fast_accept), terms, pp);
        // Without LinkMovementMethod the ClickableSpans would draw but never receive taps.
        tvAgt.setMovementMethod(LinkMovementMethod.getInstance());
        tvAgt.setText(t, TextView.BufferType.SPANNABLE);
        // BufferType.SPANNABLE makes getText return an editable Spannable, so this cast holds and
        // spans added to sp appear in the view at once.
        Spannable sp = (Spannable) tvAgt.getText();
        // indexOf finds the first occurrence of the terms phrase in the formatted sentence, so
        // fast_agts must contain fast_terms verbatim or the index is -1.
        int start_terms = t.indexOf(terms);
        ClickableSpan on_click_terms =
                new ClickableSpan() {
                    @Override
                    public void onClick(View v) {
                        readAgreement(FastConsts.AGT_TYPE_TERMS_OF_USE);
                    }
                };
        // The span covers [start, start + length), for example a phrase at index 10 with length 12
        // covers characters 10 through 21.
        sp.setSpan(on_click_terms, start_terms, start_terms + terms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(Color.BLUE), start_terms, start_terms + terms.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        int start_pp = t.indexOf(pp);
        ClickableSpan on_click_privacy =
                new ClickableSpan() {
                    @Override
                    public void onClick(View v) {
                        readAgreement(FastConsts.AGT_TYPE_PRIVACY_POLICY);
                    }
                };
        sp.setSpan(on_click_privacy, start_pp, start_pp + pp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(Color.BLUE), start_pp, start_pp + pp.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // RESULT_OK is the only signal of acceptance; the caller stores the accepted flag when it
        // arrives.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });

    }

    /**
     * Opens the reader screen for one document; type must be AGT_TYPE_TERMS_OF_USE or
     * AGT_TYPE_PRIVACY_POLICY.
     */
    private void readAgreement(int type)
    {
        Intent reader = new Intent(getApplicationContext(), FastReadAgreementActivity.class);
        reader.putExtra(FastConsts.AGT_TYPE, type);
        startActivity(reader);
    }

    @Override
    public void onBackPressed()
    {
        // A second press inside the window closes every activity in the task, not just this one.
        if (backPressed)
        {
            finishAffinity();
            return;
        }
        backPressed = true;
        Toast.makeText(this, getString(R.string.fast_back), Toast.LENGTH_SHORT).show();
        // Handler() binds to this thread's Looper, so the reset runs on the UI thread after
        // BACKPRESSDELAY, here 2000 ms.
        new Handler().postDelayed(new Runnable()
        {


            @Override
            public void run()
            {
                backPressed = false;
            }
        }, FastConsts.BACKPRESSDELAY);
    }


}
