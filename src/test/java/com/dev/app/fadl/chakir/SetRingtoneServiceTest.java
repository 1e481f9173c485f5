/*
 * Runs SetRingtoneService synchronously for one track and sound type at a time and records the
 * local broadcasts it sends back. The tests check that an asset track becomes the default
 * ringtone, notification and alarm sound, and that a live stream is refused and leaves the default
 * unset.
 */
package com.dev.app.fadl.chakir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Holds the action suffix of each broadcast received, in the order they arrived, for one test.
     */
    private final List<String> results = new ArrayList<>();
    private Context context;

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Without the DEFAULT category in the filter, broadcasts that carry that category would
        // not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private void set(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // handleIntent runs the service's work at once; idling the main looper then delivers its
        // local broadcast into results.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsEachOfTheThreeSounds() {
        AudioItem track = new AudioItem("Morning Walk", "", "morning_walk.mp3", AudioItem.Source.ASSET);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            // Each default starts unset, so the non-null URI afterwards can only come from the
            // service.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, type));
            set(track, type);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            assertNotNull(uri);
        }
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", results.toString());
    }

    @Test
    public void liveStreamIsRefused() {
        set(new AudioItem("Live", "", "http://127.0.0.1:1/live", AudioItem.Source.STREAM), RingtoneManager.TYPE_ALARM);
        assertEquals("[ERROR]", results.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
