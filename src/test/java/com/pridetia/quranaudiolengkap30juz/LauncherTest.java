/*
 * Checks through Robolectric that Activity000 is the app's launcher entry point, that its list
 * shows one row for each class name in R.array.launcher_screens, and that tapping a row starts the
 * screen that row names. Both tests find the list through the list helper, and rows reads each
 * adapter item back as text.
 */
package com.pridetia.quranaudiolengkap30juz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherStartsAndListsTheScreensInLauncherScreens() {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // resolveActivity with flags 0 returns the activity declared for MAIN/LAUNCHER in this
        // package; if none were declared it would return null and this line would throw.
        assertEquals(Activity000.class.getName(),
                app.getPackageManager().resolveActivity(main, 0).activityInfo.name);

        List<String> titles = new ArrayList<>();
        for (String screen : app.getResources().getStringArray(R.array.launcher_screens)) {
            // The title resource is named after the simple class name, so an entry like
            // "x.y.Audio71201" is looked up as "Audio71201_activity_title". If that name is
            // missing, getIdentifier gives 0 and getString throws.
            String name = screen.substring(screen.lastIndexOf('.') + 1) + "_activity_title";
            titles.add(app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName())));
        }
        assertEquals(titles, rows(Robolectric.setupActivity(Activity000.class)));
    }

    @Test
    public void tapOnARowStartsThatScreen() {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        shadowOf(list(launcher)).performItemClick(0);
        // The first array entry must be a full class name, because it is compared with the class
        // of the started intent's component.
        assertEquals(launcher.getResources().getStringArray(R.array.launcher_screens)[0],
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    private static ListView list(Activity000 launcher) {
        // The cast only works when the ListView itself is the launcher's content view; with a
        // wrapping layout this child would be that layout.
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> rows(Activity000 launcher) {
        ListView list = list(launcher);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }
}
