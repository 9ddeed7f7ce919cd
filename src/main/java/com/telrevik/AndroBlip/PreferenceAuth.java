/*
 * Builds the authentication tab: a token entry field, a button that asks for permission with that
 * token once the network is available, and a status line. The status line shows the stored user
 * name with a logout link, or a not-authenticated message. Logging out removes the token and uname
 * entries from the shared settings and updates the view in place. A permission request instead
 * rebuilds the whole screen by calling showPreferenceScreen again.
 */
package com.telrevik.AndroBlip;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import edu.stanford.prpl.junction.impl.WaitForInternet;
import edu.stanford.prpl.junction.impl.WaitForInternetCallback;

/**
 * This shows the authentication options from preferences. It also handles logging out.
 */
public class PreferenceAuth extends AndroBlipActivity {

    public String message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = "";
        showPreferenceScreen();
    }

    private void showPreferenceScreen() {
        setContentView(R.layout.prefsauth);
        TextView tv = (TextView) findViewById(R.id.prefsTitle);
        tv.setTypeface(georgiaTypeFace);
        tv = (TextView) findViewById(R.id.prefsMessage);
        tv.setText(message);
        tv.setTypeface(georgiaTypeFace);
        tv = (TextView) findViewById(R.id.prefsURLLabel);
        tv.setTypeface(georgiaTypeFace);
        tv = (TextView) findViewById(R.id.prefsTempTokenLabel);
        tv.setTypeface(georgiaTypeFace);
        EditText et = (EditText) findViewById(R.id.prefsTempToken);
        et.setTypeface(georgiaTypeFace);
        // Finds the same view as et; the final copy is what the callback reads when it fires, so
        // the token text is taken at request time, not when the screen is built.
        final EditText tempToken = (EditText) findViewById(R.id.prefsTempToken);

        ImageButton button = (ImageButton) findViewById(R.id.android_button);
        final WaitForInternetCallback callback = new WaitForInternetCallback(this) {

            // Both outcomes rebuild the screen so the status line is read again from settings;
            // each rebuild calls setContentView and creates a fresh callback and listeners.
            public void onConnectionSuccess() {
                String resp = Authenticate.getPermission(settings, api_key, tempToken.getText().toString());
                if (resp == "") {
                    showPreferenceScreen();
                } else {
                    showPreferenceScreen();
                }
            }

            // A failed connection does nothing, so the screen stays as it was.
            public void onConnectionFailure() {
            }
        };

        button.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                try {
                    WaitForInternet.setCallback(callback);
                } catch (SecurityException e) {
                    // Fall back to running the callback directly
                    callback.onConnectionSuccess();
                }
            }
        });

        final TextView usr = (TextView) findViewById(R.id.prefsUser);
        final TextView logout = (TextView) findViewById(R.id.logout);

        // If auth, view is different
        if (Authenticate.isAuth(settings)) {
            String uname = settings.getString("uname", "");
            usr.setText("Currently authenticated as " + uname + ".", TextView.BufferType.SPANNABLE);
            Spannable str = (Spannable) usr.getText();
            // Index 27 is the length of "Currently authenticated as ". With uname abc the text is
            // 31 characters long and the span covers 27 to 30: the name, without the final full
            // stop.
            str.setSpan(new StyleSpan(Typeface.BOLD), 27, str.length() - 1,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            str.setSpan(new StyleSpan(-1),
                    27, str.length() - 1,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            logout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The token and uname entries are removed and committed before the status text
                    // changes; the logout link is then hidden because no user remains.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.remove("token");
                    editor.remove("uname");
                    editor.commit();
                    usr.setText(
                            "Currently not authenticated.",
                            TextView.BufferType.SPANNABLE);
                    Spannable str = (Spannable) usr.getText();
                    str.setSpan(new StyleSpan(Typeface.ITALIC), 27, str.length() - 1,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    logout.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            usr.setText("Currently not authenticated.",
                    TextView.BufferType.SPANNABLE);
            Spannable str = (Spannable) usr.getText();
            str.setSpan(new StyleSpan(Typeface.ITALIC), 27, str.length() - 1,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            logout.setVisibility(View.INVISIBLE);
        }

        usr.setTypeface(georgiaTypeFace);
        logout.setTypeface(georgiaTypeFace);
    }

    @Override
    int[] menuItems() {
        int[] i = {
            MENU_HOME
        };
        return i;
    }

}
