package com.pridetia.quranaudiolengkap30juz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.pridetia.quranaudiolengkap30juz.stubs.StreamHost;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part for the app under Robolectric, where nothing runs by itself: the stream
 * host stand-in on the port the shipped tracks name (8089), the media player's knowledge of each
 * track's length (read from its WAV header; the live stream has none and goes on), the services
 * the app binds (AudioCacheService, and AudioService, which binds it), the services it starts (run
 * in order on one instance a class, as Android does) and mounted external storage (the download
 * cache and the ringtone copies live there). Tests and the start command use it:
 * {@code AppHost host = AppHost.start(); ... host.waitFor(...); ... host.stop();}
 */
public final class AppHost {
    private static final String PREFIX = "com.pridetia.quranaudiolengkap30juz.";
    /** The actions the app binds AudioService with (the screens' START, or the PLAY they start). */
    private static final String[] AUDIO_SERVICE_BIND_ACTIONS = {
        null, PREFIX + "audio.action.START", PREFIX + "soundboard.action.START", PREFIX + "audio.action.PLAY"
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final File hostFolder = new File(StreamHost.DEFAULT_FOLDER);
    private StreamHost streamHost;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    private final Map<String, Integer> descriptorDurations = new HashMap<>();
    private int startId;

    private AppHost() throws IOException, InterruptedException {
        streamHost = startStreamHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A track opened by descriptor (an asset) is measured while the player holds it open.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = fd + "@" + offset;
            descriptorDurations.put(key, wavMillis(fd, offset));
            return key;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String uri = ReflectionHelpers.getField(source, "dataSource");
            return uri.endsWith("/live") ? liveStream() : new ShadowMediaPlayer.MediaInfo(durationOf(uri), 0);
        });

        bind(AudioCacheService.class, (String) null);
        bind(AudioService.class, AUDIO_SERVICE_BIND_ACTIONS);
    }

    public static AppHost start() throws IOException, InterruptedException {
        return new AppHost();
    }

    /** The port may still be held by a host another run is closing: it is tried for 30 s. */
    private StreamHost startStreamHost() throws IOException, InterruptedException {
        for (int i = 0; ; i++) {
            try {
                return StreamHost.start(StreamHost.DEFAULT_PORT, hostFolder);
            } catch (BindException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Creates the service and answers the app's binds with these actions with its binder. */
    private void bind(Class<? extends Service> type, String... actions) {
        ServiceController<? extends Service> controller = controller(type.getName());
        ComponentName component = new ComponentName(app, type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            // Robolectric lists a bind among the started services too. Started, these intents
            // would do nothing (START) or not be handled (no action): they are not delivered.
            if (action == null || action.endsWith(".action.START")) {
                bindOnly.add(new Intent.FilterComparison(intent));
            }
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                    controller.get().onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = running.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(className, controller);
        }
        return controller;
    }

    /** The running instance of a service the app has bound or started. */
    public <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type.getName()).get());
    }

    /** Delivers the intents the app has started services with. */
    public void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!bindOnly.contains(new Intent.FilterComparison(intent))) {
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /**
     * Runs started services and the main thread until the condition holds; the services' own
     * threads (downloads, playlist managers) and the network take real time, up to 10 s.
     */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the app did not get there in 10 s");
    }

    /** Takes the stream host stand-in down, as a host that can't be reached, until restartStreamHost. */
    public void stopStreamHost() {
        streamHost.stop();
    }

    public void restartStreamHost() throws IOException, InterruptedException {
        streamHost = startStreamHost();
    }

    public void stop() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        streamHost.stop();
    }

    /** A live stream has no length (-1) and doesn't end by itself: its only event is never reached. */
    private static ShadowMediaPlayer.MediaInfo liveStream() {
        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
        live.events.clear();
        live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        return live;
    }

    private int durationOf(String source) {
        Integer fromDescriptor = descriptorDurations.get(source);
        if (fromDescriptor != null) {
            return fromDescriptor;
        }
        String hosted = "http://localhost:" + StreamHost.DEFAULT_PORT + "/";
        File file = source.startsWith(hosted) ? new File(hostFolder, source.substring(hosted.length())) : new File(source);
        try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
            return wavMillis(wav.getFD(), 0);
        } catch (IOException e) {
            throw new AssertionError("no audio at " + source, e);
        }
    }

    /** The length of a PCM WAV: its data size over its byte rate. */
    private static int wavMillis(FileDescriptor fd, long offset) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            channel.read(header, offset);
            return (int) (header.getInt(40) * 1000L / header.getInt(28));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
