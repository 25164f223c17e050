/*
 * The README's start command (mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false):
 * the host's part through AppHost (stand-ins installed, server stand-in started, network granted,
 * agreement given as a user would), then the app from SplashActivity until MainActivity shows. It prints
 * what the screen shows and writes a screenshot of MainActivity to target/start.png.
 */
package stubs.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solsator.base.R;
import com.solsator.base.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.card.adapter.MultiTypeCardAdapter;
import app.card.model.BaseItem;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        AppHost.install();
        try {
            MainActivity main = AppHost.startToMain();
            RecyclerView cards = AppHost.until(10000, () -> {
                RecyclerView list = main.findViewById(R.id.index_recyclerView);
                return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0 ? list : null;
            });
            System.out.println("Activity: " + main.getClass().getName());
            for (int i = 0; i < main.tabLayout.getTabCount(); i++) {
                System.out.println("Tab: " + main.tabLayout.getTabAt(i).getText());
            }
            for (BaseItem item : ((MultiTypeCardAdapter) cards.getAdapter()).getItems()) {
                if (item.getTitle() != null) {
                    System.out.println("Card: " + item.getTitle());
                }
            }
            View screen = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("build.dir", "target"), "start.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png);
        } finally {
            AppHost.stop();
        }
    }
}
