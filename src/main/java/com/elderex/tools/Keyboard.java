/*
 * Shows and hides the on-screen keyboard through the input method service fetched from the
 * application instance, so no caller needs to pass a Context. The view overloads hide it using the
 * view's window token, while the Activity overload changes the window's soft-input mode instead.
 */
package com.elderex.tools;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SearchView;

import com.elderex.android.ElderexApplication;

public class Keyboard {

    public static void showKeyboard(){

        InputMethodManager imm = (InputMethodManager) ElderexApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles rather than shows, so calling this while the keyboard is already up can close
        // it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

    }

    public static void hideKeyboard(EditText textview){

        InputMethodManager imm = (InputMethodManager) ElderexApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token belongs to the window that holds the view, so the view must be attached for
        // the hide to take effect.
        imm.hideSoftInputFromWindow(textview.getWindowToken(), 0);

    }

    public static void hideKeyboard(SearchView textview){

        InputMethodManager imm = (InputMethodManager) ElderexApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textview.getWindowToken(), 0);

    }

    public static void hideKeyboard(Activity activity){
        // Works without a focused view because it sets the window's soft-input mode rather than
        // using a view token.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
