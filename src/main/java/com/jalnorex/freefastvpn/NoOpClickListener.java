/*
 * Dialog button listener that does nothing; the one shared static instance lets a button simply
 * dismiss its dialog.
 */
package com.jalnorex.freefastvpn;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
   public static final NoOpClickListener instance = new NoOpClickListener();

   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }
}
