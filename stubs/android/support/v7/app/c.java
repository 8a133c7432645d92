// Stand-in for android.support.v7.app.c, the shrunk name of the support library's AlertDialog;
// its nested class a is AlertDialog.Builder. Every call hands on to the real
// android.support.v7.app.AlertDialog.Builder of support library 28.0.0.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * AlertDialog under its shrunk name; only its builder is used.
 */
public class c {

    /**
     * AlertDialog.Builder under its shrunk name.
     */
    public static class a {
        private final AlertDialog.Builder builder;

        public a(final Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** setView */
        public a a(final View view) {
            builder.setView(view);
            return this;
        }

        /** setPositiveButton, labelled OK */
        public a a(final DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** setNegativeButton, labelled Cancel */
        public a b(final DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** setOnCancelListener */
        public a a(final DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** setMessage */
        public a b(final CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** setCancelable(true) */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /** create */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
