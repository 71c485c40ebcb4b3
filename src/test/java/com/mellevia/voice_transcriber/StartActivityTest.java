package com.mellevia.voice_transcriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void firstLaunchShowsVersionAndPrivacyDialog() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TextView version = activity.findViewById(R.id.version_show);
        assertEquals("v" + StartActivity.getVerName(activity), version.getText().toString());
        assertTrue(version.getText().length() > 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }
}
