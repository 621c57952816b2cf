/*
 * Shows the privacy policy screen: a version line, a fixed policy text whose closing link points
 * at the shared privacy URL, a button that opens the app's store page, and an up arrow back to the
 * parent screen.
 */
package com.elmeza.bassbooster.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.elmeza.bassbooster.globalclass.ConstantValues;
import com.mp3.ringtone.maker.bassbooster.equalizer.R;

public class SettingPage extends AppCompatActivity implements View.OnClickListener {
    TextView txt_update;
    private TextView tvVersionName;
    String urlLink;
    private TextView txt_link;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_page);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.tvVersionName = findViewById(R.id.versionNo);
        this.txt_update = findViewById(R.id.check_update);
        this.txt_update.setOnClickListener(this);
        // urlLink is set only when a shared privacy URL exists; the text below concatenates it
        // into the anchor's href.
        if (ConstantValues.privacyLinkURL != null) {
            this.urlLink = ConstantValues.privacyLinkURL;
        }
        // The version text is the string resource followed directly by whatever
        // ConstantValues.versionNumber returns for this context.
        this.tvVersionName.setText(getResources().getString(R.string.version_no) + ConstantValues.versionNumber(this));
        this.txt_link = findViewById(R.id.hyperlink);

        this.txt_link.setClickable(true);
        // LinkMovementMethod makes the anchor in the parsed text respond to taps by opening its
        // href.
        this.txt_link.setMovementMethod(LinkMovementMethod.getInstance());
        this.txt_link.setText(fromHtml("Protecting your privacy is important\n        to us so we has developed this Privacy Policy to help you\n        understand how we collect, use and protect the information. \n        We may ask you for permission regarding camera, microphone,\n        accounts, contacts, or phone for seamless use of our application.\n        We never share your personal data to any public domain. You can deny\n        the permission while staring the application. You can use our application\n        completely offline without any issue. We always believe to provide best service for our users.\nPlease <a href='" + urlLink + "'>visit for more information on privacy policy</a> ."));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.policy));
        }
    }

    /**
     * Android 7.0 and later use the overload that takes a flag. Older versions fall back to the
     * one-argument form, which is why the deprecation warning is suppressed.
     */
    @SuppressWarnings("deprecation")

    public Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.check_update) {
            // Builds a market URI for this app's own package name so the store opens on its
            // listing.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // Starts the store page only if some activity resolves the market URI, so on a device
            // without a store app the tap does nothing instead of throwing
            // ActivityNotFoundException.
            if (getPackageManager().queryIntentActivities(goToMarket, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                startActivity(goToMarket);
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow returns to the parent activity declared for this one, within the
        // same task.
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
