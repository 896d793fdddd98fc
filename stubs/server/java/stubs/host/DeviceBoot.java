/*
 * What a device does when the app's process starts, for StandInTestRunner (its Robolectric test
 * lifecycle, run once Robolectric has created the app's Application): the process lifecycle starts
 * afresh, the manifest's content providers are created (Robolectric creates none), and Robolectric's
 * MediaPlayer knows the app's raw sounds (res/raw, by resource and by android.resource URI) with
 * their lengths, and plays an http(s) URL that answers (its first frame rendered at once) or
 * reports an I/O error for one that does not. Test scope only; outside stubs.server, so that the sandbox loads it with the app.
 */
package stubs.host;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.DefaultTestLifecycle;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class DeviceBoot extends DefaultTestLifecycle {
    @Override
    public void beforeTest(Method method) {
        super.beforeTest(method);
        Application app = RuntimeEnvironment.getApplication();
        // The process owner is static and outlives Robolectric's Application: a new process counts
        // no activity that an earlier run left started.
        Object process = ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(process, "mStartedCounter", 0);
        ReflectionHelpers.setField(process, "mResumedCounter", 0);
        ReflectionHelpers.setField(process, "mPauseSent", true);
        ReflectionHelpers.setField(process, "mStopSent", true);
        try {
            ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
            Map<DataSource, ShadowMediaPlayer.MediaInfo> sounds = new HashMap<>();
            ShadowMediaPlayer.setMediaInfoProvider(source -> {
                String url = ReflectionHelpers.getField(source, "dataSource");
                if (sounds.containsKey(source) || !url.startsWith("http")) return sounds.get(source);
                ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(3_600_000, 0);
                // 1 ms into playback: Robolectric fires no event at offset 0.
                try (InputStream in = GSYBaseVideoPlayer.open(url, null)) {
                    media.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                } catch (IOException e) {
                    media.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
                return media;
            });
            Resources resources = app.getResources();
            String base = "android.resource://" + app.getPackageName() + "/";
            for (Field raw : Class.forName(app.getPackageName() + ".R$raw").getFields()) {
                int id = raw.getInt(null);
                int length;
                try (AudioInputStream sound = AudioSystem.getAudioInputStream(new BufferedInputStream(resources.openRawResource(id)))) {
                    length = (int) (sound.getFrameLength() * 1000 / sound.getFormat().getFrameRate());
                }
                ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(length, 0);
                try (AssetFileDescriptor fd = resources.openRawResourceFd(id)) {
                    sounds.put(DataSource.toDataSource(fd), media);
                }
                sounds.put(DataSource.toDataSource(app, Uri.parse(base + "raw/" + raw.getName())), media);
                sounds.put(DataSource.toDataSource(app, Uri.parse(base + id)), media);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
