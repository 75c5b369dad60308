package com.mivorio.dev265723.app277530;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Builds the About dialog (dialog 0) that the About menu item shows.
 */
final class DialogFactory
{
    static Dialog create(Context context)
    {
        return new AlertDialog.Builder(context)
            .setTitle(R.string.app_name)
            .setMessage(R.string.about_text)
            .setPositiveButton(R.string.ok, null)
            .create();
    }
}
