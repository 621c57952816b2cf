/*
 * Tests MainActivity at start-up: the three tabs and their titles, binding of the music service
 * with and without granted permissions, the popup after a denial, and the scale and fade numbers
 * of ZoomOutPageTransformer. Binding is checked by comparing ConstantValues.mService with
 * Phone.service.
 */
package com.elmeza.bassbooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.elmeza.bassbooster.globalclass.ConstantValues;
import com.elmeza.bassbooster.widget.CustomViewPager;
import com.elmeza.bassbooster.widget.ZoomOutPageTransformer;
import com.google.android.material.tabs.TabLayout;
import com.mp3.ringtone.maker.bassbooster.equalizer.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import phone.Phone;

public class MainActivityTest extends AppTest {
    @Test
    public void opensWithThreeTabsBindsTheServiceAndATabTapTurnsThePage() throws Exception {
        open();
        TabLayout tabs = view(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        // Titles are compared as shown, in capitals.
        assertEquals("HOME", tabs.getTabAt(0).getText());
        assertEquals("BASS BOOST", tabs.getTabAt(1).getText());
        assertEquals("EQUALIZER", tabs.getTabAt(2).getText());
        assertSame(Phone.service, ConstantValues.mService);

        // Selecting the third tab turns the pager to index 2 once Phone.play(500) has run.
        tabs.getTabAt(2).select();
        Phone.play(500);
        assertEquals(2, ((CustomViewPager) view(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void withoutPermissionsItAsksForAllThreeAndBindsOnceGranted() throws Exception {
        open(music(), new Intent(Intent.ACTION_MAIN), false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 and all three permissions, as MainPresenter asks for them.
        assertEquals(1, request.requestCode);
        assertArrayEquals(Phone.PERMISSIONS, request.requestedPermissions);
        // No service is bound while the request is still unanswered.
        assertNotSame(Phone.service, ConstantValues.mService);

        // Granting binds the service, with no restart of the activity.
        Phone.answerPermissions(controller, true);
        assertSame(Phone.service, ConstantValues.mService);
    }

    @Test
    public void aDenialShowsThePopupAndBindsNothing() throws Exception {
        open(music(), new Intent(Intent.ACTION_MAIN), false);
        Phone.answerPermissions(controller, false);
        // After a denial a popup is showing and still no service is bound.
        assertTrue(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
        assertNotSame(Phone.service, ConstantValues.mService);
    }

    @Test
    public void pagesShrinkAndFadeOffCentreAndHideBeyondANeighbour() throws Exception {
        open();
        // The transformer is applied straight to a page view, with no swiping.
        View page = view(R.id.tymlayout);
        ZoomOutPageTransformer transformer = new ZoomOutPageTransformer();
        transformer.transformPage(page, 0);
        assertEquals(1f, page.getScaleX(), 0.001);
        assertEquals(1f, page.getAlpha(), 0.001);
        // At distance 0.5 the scale is 1 - 0.15 × 0.5 = 0.925 and the alpha 1 - 0.5 × 0.5 = 0.75.
        transformer.transformPage(page, -0.5f);
        assertEquals(0.925f, page.getScaleY(), 0.001);
        assertEquals(0.75f, page.getAlpha(), 0.001);
        // Beyond a neighbour the page is only made transparent; its scale is left unchanged.
        transformer.transformPage(page, 1.5f);
        assertEquals(0f, page.getAlpha(), 0.001);
    }
}
