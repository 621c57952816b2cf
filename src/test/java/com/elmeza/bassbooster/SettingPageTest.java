/*
 * These tests reach the policy page from the main toolbar's menu item, whose title must carry one
 * custom typeface span. They then build SettingPage from the intent recorded as started, because
 * Robolectric only records that launch. On that page they check the version and text, Up
 * navigation to the manifest parent, and check-update, which must start the store intent only when
 * some app resolves it.
 */
package com.elmeza.bassbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.elmeza.bassbooster.activity.MainActivity;
import com.elmeza.bassbooster.activity.SettingPage;
import com.elmeza.bassbooster.widget.CustomTypefaceSpan;
import com.mp3.ringtone.maker.bassbooster.equalizer.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingPageTest extends AppTest {
    private SettingPage openPolicy() throws Exception {
        open();
        MenuItem item = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.privacy_policy);
        assertEquals("Privacy Policy", item.getTitle().toString());
        // The span lookup covers only the first character, and exactly one CustomTypefaceSpan must
        // be found there.
        assertEquals(1, ((Spanned) item.getTitle()).getSpans(0, 1, CustomTypefaceSpan.class).length);
        shadowOf(activity).clickMenuItem(R.id.privacy_policy);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingPage.class.getName(), started.getComponent().getClassName());
        // The page is built from the recorded intent so that it receives the same extras and
        // component as the real launch.
        return Robolectric.buildActivity(SettingPage.class, started).setup().get();
    }

    @Test
    public void theMenuOpensThePolicyWithTheVersionAndUpGoesBack() throws Exception {
        SettingPage page = openPolicy();
        assertEquals("Version 1.0", ((TextView) page.findViewById(R.id.versionNo)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.hyperlink)).getText().toString().startsWith("Protecting your privacy"));
        // Up goes to the manifest's parent; Robolectric carries out no navigation itself.
        assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(page).getComponent().getClassName());
    }

    @Test
    public void checkUpdateOpensTheStoreOnlyWhenAStoreAppExists() throws Exception {
        SettingPage page = openPolicy();
        page.findViewById(R.id.check_update).performClick();
        // With nothing resolving the market link, the click must start nothing rather than fail or
        // open a fallback.
        assertNull(shadowOf(page).getNextStartedActivity());

        // The link names the app's own package, so it must equal what the click builds, for the
        // resolve match to apply.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + page.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        // The ResolveInfo is registered for this exact intent, so the second click finds a store.
        // Only the data Uri is compared, because the started intent may carry other flags.
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(market, store);
        page.findViewById(R.id.check_update).performClick();
        assertEquals(market.getData(), shadowOf(page).getNextStartedActivity().getData());
    }
}
