// The phone's stand-in, under Robolectric: installs the sample apps of stubs/apps.tsv (package,
// label, icon colour), starts the home screen as the system does (the HOME intent resolved
// through the manifest), waits for the icon colours, prints the grid's cells row by row and
// writes a PNG of the screen to target/home.png. Tests use its helpers to play the system's part.
package phone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.ixrenia.colors.AppDetail;
import com.ixrenia.colors.ColorUtils;
import com.ixrenia.colors.HomeApp;
import com.ixrenia.colors.HomeActivity;
import com.ixrenia.colors.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private static final int ICON_ID = 1;

    @Test
    public void start() throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/apps.tsv"))) {
            String[] fields = line.split("\t");
            install(fields[0], fields[1], Color.parseColor(fields[2]));
        }
        HomeActivity home = startHome();
        GridView grid = home.findViewById(R.id.apps_grid);
        StringBuilder screen = new StringBuilder();
        for (int position = 0; position < grid.getCount(); position++) {
            AppDetail app = (AppDetail) grid.getItemAtPosition(position);
            screen.append(String.format("%-22s", app.is(AppDetail.TYPE_BLANK) ? "." : app.displayLabel));
            screen.append((position + 1) % grid.getNumColumns() == 0 ? "\n" : "");
        }
        System.out.println(screen);

        View decor = home.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/home.png");
    }

    /** Installs an app with a launcher activity and a plain icon of the given colour. */
    public static void install(String packageName, String label, int colour) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        shadowOf(pm).installPackage(packageInfo);

        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = packageInfo.applicationInfo;
        activity.icon = ICON_ID;
        shadowOf(pm).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(new ComponentName(packageName, activity.name), filter);

        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(colour);
        shadowOf(pm).addDrawableResolution(packageName, ICON_ID,
                new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
    }

    /** Starts the activity that the HOME intent resolves to, and waits for the icon colours. */
    public static HomeActivity startHome() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo home = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> activity = Class.forName(home.activityInfo.name).asSubclass(Activity.class);
        HomeActivity started = (HomeActivity) Robolectric.buildActivity(activity, intent).setup().get();
        waitForColours();
        return started;
    }

    /** Palette runs on a real background thread and hands its colour to the main looper. */
    public static void waitForColours() throws InterruptedException {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo app : pm.queryIntentActivities(launcher, 0)) {
            for (int i = 0; i < 200 && !app.activityInfo.packageName.equals(HomeApp.get().getPackageName())
                    && HomeApp.get().getSwatchRgb(app.activityInfo.packageName) == ColorUtils.UNDEFINED_COLOR; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
