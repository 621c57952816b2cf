/*
 * The phone's start, run by stubs/phone/run: loads the music folder, starts the app from the
 * launcher (or opens a file with ACTION_VIEW), answers the permission prompt with a grant, performs
 * the steps, then prints the texts on the screen and writes a screenshot.
 */
package phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elmeza.bassbooster.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.mp3.ringtone.maker.bassbooster.equalizer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Run {
    @Test
    public void run() throws Exception {
        List<String> args = Files.readAllLines(Paths.get(System.getProperty("phone.args")));
        Phone.load(new File(args.remove(0)));
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (args.size() > 1 && args.get(0).equals("--open")) {
            args.remove(0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(args.remove(0)).getAbsoluteFile()));
        }
        ActivityController<MainActivity> controller = Phone.start(intent, false);
        Phone.answerPermissions(controller, true);
        Phone.play(600);
        Activity activity = controller.get();
        for (String step : args) {
            System.out.println("step: " + step);
            TabLayout tabs = activity.findViewById(R.id.tabs);
            int tab = 0;
            while (tab < tabs.getTabCount() && !tabs.getTabAt(tab).getText().toString().equalsIgnoreCase(step)) {
                tab++;
            }
            if (step.matches("\\d+ms")) {
                Phone.play(Long.parseLong(step.replace("ms", "")));
            } else if (step.matches("#\\d+")) {
                ListView list = activity.findViewById(R.id.songlist);
                int row = Integer.parseInt(step.substring(1));
                list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            } else if (tab < tabs.getTabCount()) {
                tabs.getTabAt(tab).select();
            } else {
                activity.findViewById(activity.getResources().getIdentifier(step, "id", activity.getPackageName()))
                        .performClick();
            }
            Phone.play(300);
        }
        // Drawing first lets a pager finish its scroll, as a phone does in its frames.
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        printTexts(screen);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        File png = new File(System.getProperty("phone.screenshot"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
