/*
 * The app's start command under the Robolectric host (see README): launches the launcher activity,
 * optionally signs in as -Draskils.user / -Draskils.password through the login popup as a person
 * would, prints which screen is showing and its visible texts, and saves the screen as a PNG
 * (-Draskils.png, default target/screen.png).
 */
package host;

import com.valdetia.raskils.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        Host host = Host.launch();
        host.settle(2000);
        String user = System.getProperty("raskils.user");
        if (user != null) {
            host.click(R.id.ib_sign_in);
            host.type(R.id.ed_username, user);
            host.type(R.id.ed_password, System.getProperty("raskils.password", ""));
            host.click(R.id.ib_sign_in);
            host.settle(6000);
        }
        System.out.println("Screen: " + host.screen());
        for (String text : host.texts()) System.out.println("  " + text);
        File png = new File(System.getProperty("raskils.png", "target/screen.png"));
        host.screenshot(png);
        System.out.println("Saved: " + png);
    }
}
