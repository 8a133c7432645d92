/*
 * Picks a launch intent in one of two ways. By default it uses the package's launch intent; when
 * launch.activity is set, it matches a LAUNCHER activity by its full or simple name. It then
 * starts the activity through Host.launch, so services are bound and served. It prints the title,
 * taken from the support action bar when there is one, and each RecyclerView row flattened into
 * its visible texts. Finally it draws the decor view into a bitmap saved as a PNG under target.
 */
package com.mivorio.dev473014.app741298;


import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the Android launcher would, with Robolectric as the host: run it with
 * {@code mvn -q test -Dtest=Launch} (or {@code -Dlaunch.activity=Audio260241} for the second
 * launcher entry). It prints the screen's title and track rows and writes target/&lt;Activity&gt;.png.
 * This is the host's part, not a test; Host binds and starts the services as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Host host = new Host();
        Application app = host.app;
        String packageName = app.getPackageName();
        // An empty value means the package's default launcher entry.
        String name = System.getProperty("launch.activity", "");
        Intent intent = null;
        if (name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(packageName);
        } else {
            // Every launcher entry of the package, as the launcher lists them.
            Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities(query, 0)) {
                // Accepts the full class name or a simple name; for example, Audio260241 matches
                // any name ending in .Audio260241. If several entries match, the last one wins.
                if (info.activityInfo.name.equals(name) || info.activityInfo.name.endsWith("." + name)) {
                    // Keeps MAIN and LAUNCHER from the query but clears the package, so the
                    // explicit class name alone picks the target.
                    intent = new Intent(query).setPackage(null).setClassName(packageName, info.activityInfo.name)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            }
        }
        // Reached when the package has no launch intent or no entry matched the given name.
        if (intent == null) {
            throw new IllegalStateException("No launcher entry " + name + " in " + packageName);
        }

        // The class named in the intent's component, loaded so Host.launch can be called with its
        // type.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = host.launch(cls, intent);

        CharSequence title = activity.getTitle();
        // AppCompat screens keep their title in the support action bar when one is present.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        }
        System.out.println(cls.getSimpleName() + ": " + title);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // A screen may have no recycler; only children currently laid out are printed, so rows
        // scrolled off screen are not listed.
        for (int i = 0; recycler != null && i < recycler.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(recycler.getChildAt(i), row);
            System.out.println("  " + (i + 1) + "." + row);
        }

        View decor = activity.getWindow().getDecorView();
        // The decor has a size only because setup laid it out; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist.
        String file = "target/" + cls.getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file);
    }

    private static void texts(View view, StringBuilder out) {
        // Depth-first walk that appends each visible TextView's text after a space; TextViews that
        // are not VISIBLE add nothing.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(' ').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
