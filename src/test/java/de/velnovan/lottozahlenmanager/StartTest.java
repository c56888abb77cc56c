/*
 * Starts the app through startApp and checks the main screen: the Black subclass, three navigation
 * items and the ticket list as content. Robolectric's native graphics at 360 × 640 dp, xhdpi, let
 * the laid-out decor view be drawn into a bitmap that is saved as target/main-screen.png.
 */
package de.velnovan.lottozahlenmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app from its launcher and writes a screenshot of the main screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensMainScreenWithThreeTabs() throws Exception {
        Lottozahlenmanager main = startApp().get();
        assertTrue(main instanceof Lottozahlenmanager.Black);
        assertEquals(3, main.getSupportActionBar().getNavigationItemCount());
        assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof TippscheineListFragment);

        View decor = main.getWindow().getDecorView();
        // createBitmap throws if the decor view has zero width or height.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(new File("target/main-screen.png"))) {
            // compress returns false if the PNG could not be written.
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
