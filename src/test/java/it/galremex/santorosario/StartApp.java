/*
 * Starts the app and prints the action bar title. It then prints each laid-out home row and every
 * mysteries option, marking the selected one. Last, it renders the whole window to a PNG.
 */
package it.galremex.santorosario;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not a test: the README's start command. Starts the app from its launcher activity under
 * Robolectric, prints what the home screen shows and saves it as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "it-w360dp-h640dp-xhdpi")
public class StartApp extends AppTestSupport {

    @Test
    public void start() throws Exception {
        startApp();
        System.out.println("Action bar: " + activity.getActionBar().getTitle());
        RecyclerView rows = activity.findViewById(R.id.recView1);
        // Only rows currently attached as children are printed, not every adapter item.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.mnuTitle)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.mnuSubTitle)).getText());
        }
        Spinner spinner = activity.findViewById(R.id.spinnerMisteri);
        for (int i = 0; i < spinner.getCount(); i++)
            System.out.println("Mysteries: " + spinner.getItemAtPosition(i)
                    + (i == spinner.getSelectedItemPosition() ? "  (selected)" : ""));

        View decor = activity.getWindow().getDecorView();
        // The NATIVE graphics mode makes draw produce real pixels, and the bitmap takes the decor
        // view's size, which follows the 360x640 dp xhdpi qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist, or the stream constructor throws.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
    }
}
