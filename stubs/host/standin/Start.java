/*
 * Host stand-in for the start command: runs the app under Robolectric, the Android host here, as
 * its users run it (see Host). Input comes from -Dstart.input, steps split by ";":
 *   tap:TEXT   type:TEXT   type:HINT=TEXT   key:66 or key:ENTER   back   wait:MS
 * After the steps it prints the visible texts of the screen and saves it to -Dstart.png
 * (target/start.png by default).
 */
package standin;

import android.view.KeyEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi") // a common phone screen
public class Start {
    @Test
    public void start() throws Exception {
        Host host = Host.launch();
        try {
            for (String step : System.getProperty("start.input", "").split(";")) {
                step = step.trim();
                if (step.isEmpty()) continue;
                String value = step.substring(step.indexOf(':') + 1).trim();
                System.out.println("> " + step);
                if (step.startsWith("tap:")) host.tap(value);
                else if (step.startsWith("type:")) host.type(value);
                else if (step.startsWith("key:")) host.key(keyCode(value));
                else if (step.startsWith("wait:")) host.settle(Long.parseLong(value));
                else if (step.equals("back")) host.back();
                else throw new IllegalArgumentException("unknown step: " + step);
                for (String note : host.notes()) System.out.println("host: " + note);
            }
        } finally {
            for (String note : host.notes()) System.out.println("host: " + note);
            System.out.println("=== screen ===");
            if (host.activity() == null) System.out.println("(the app has closed)");
            for (String text : host.texts()) System.out.println(text);
            File png = new File(System.getProperty("start.png", "target/start.png"));
            host.screenshot(png);
            System.out.println("=== saved " + png + " ===");
            host.close();
        }
    }

    private static int keyCode(String key) {
        int code = KeyEvent.keyCodeFromString(key.startsWith("KEYCODE_") || key.matches("\\d+") ? key : "KEYCODE_" + key);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key: " + key);
        return code;
    }
}
