package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import shoutcast.StreamServer;

/**
 * Runs the app as a device would, under Robolectric: starts the manifest's launcher activity,
 * hands the intents the app starts to real instances of its services (Robolectric only records
 * them), lets bound services be bound for real, answers the media player for any track, stands
 * in for the media store, and serves the remote file and live stream through the stubs/ server
 * on the address the app's settings name. The tests run the app through it.
 *
 * As a test of its own it is the app's start: it prints the screen and writes a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /**
     * Every track lasts this long on this device.
     */
    static final int TRACK_MILLIS = 3000;
    static final String HOLD = "host.HOLD";

    private static StreamServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final List<Runnable> backgroundWork = new ArrayList<>();
    /**
     * A started service is kept alive by a binding of the host's own until it stops itself:
     * Robolectric destroys a service when its last binding goes, started or not.
     */
    final Map<ComponentName, ServiceConnection> started = new LinkedHashMap<>();
    MediaStoreStandIn mediaStore;
    ActivityController<? extends Activity> controller;
    Audio531245 activity;
    private int startId;

    @Test
    public void start() throws IOException {
        launch();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println(toolbar.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        System.out.println("[" + ((TextView) activity.findViewById(R.id.track_title)).getText() + "]");
        System.out.println("Screen picture: " + picture(activity, "screen.png"));
    }

    /**
     * Makes the device: writable shared storage, a media player and a media store, the servers
     * the app's settings point at, and background work that runs when the host lets it.
     */
    void startDevice() throws IOException {
        // A new process: Robolectric keeps the app's classes, and their static fields, between tests.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(AudioService.class, "running", null);
        Audio531245_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        BindRecordingShadow.BOUND.clear();
        BindRecordingShadow.held = null;
        RuntimeEnvironment.setQualifiers("w360dp-h720dp");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100));
        // An asset is known by its place in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowPausedAsyncTask.overrideExecutor(backgroundWork::add);
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        if (server == null) {
            int port = Uri.parse(app.getString(R.string.live_stream_url)).getPort();
            server = new StreamServer(port, new File("stubs/media"), 32, 32, "Test Tone");
            try {
                server.start();
            } catch (BindException e) {
                // Serving already: each Robolectric sandbox has its own copy of this class.
            }
        }
    }

    Audio531245 launch() throws IOException {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    Audio531245 launch(Intent intent) throws IOException {
        if (mediaStore == null) {
            startDevice();
        }
        try {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(screen, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        activity = (Audio531245) controller.get();
        settle();
        return activity;
    }

    /**
     * Runs everything the app has set going, until nothing is left but work waiting for time to
     * pass.
     */
    void settle() {
        settleUntil(() -> false);
    }

    /**
     * As settle, but stops as soon as done says so.
     */
    void settleUntil(BooleanSupplier done) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Robolectric's clock stands still, so the wait is counted in rounds of about 2 ms.
        for (int round = 0; round < 10000; round++) {
            main.idle();
            if (done.getAsBoolean()) {
                return;
            }
            boolean busy = deliverStartedServices();
            while (!backgroundWork.isEmpty()) {
                backgroundWork.remove(0).run();
                busy = true;
            }
            for (ComponentName component : started.keySet()) {
                busy |= isWorking(find(component));
            }
            if (!busy) {
                stopFinishedServices();
            }
            if (!busy && main.isIdle()) {
                return;
            }
            sleep(2);
        }
        throw new AssertionError("the app kept working");
    }

    /**
     * Lets time pass on the device, then settles.
     */
    void advance(long millis) {
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - step)));
            settle();
        }
    }

    private boolean isWorking(Service service) {
        Looper worker = service instanceof IntentService ? ReflectionHelpers.getField(service, "mServiceLooper") : null;
        return worker != null && !shadowOf(worker).isIdle();
    }

    /**
     * Hands each intent the app started to the running instance of its service, which is
     * created when there is none. Intents that only bound a service are left out.
     */
    private boolean deliverStartedServices() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (BindRecordingShadow.takeBind(intent)) {
                continue;
            }
            ComponentName component = intent.getComponent();
            if (!started.containsKey(component)) {
                ServiceConnection hold = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                };
                started.put(component, hold);
                app.bindService(new Intent(HOLD).setComponent(component), hold, Context.BIND_AUTO_CREATE);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Service service = find(component);
            ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
            service.onStartCommand(intent, 0, ++startId);
            delivered = true;
        }
        return delivered;
    }

    // A started service that stopped itself and has no work left goes, unless a client holds it.
    private void stopFinishedServices() {
        for (Map.Entry<ComponentName, ServiceConnection> entry : new ArrayList<>(started.entrySet())) {
            Service service = find(entry.getKey());
            if (service == null || shadowOf(service).isStoppedBySelf() && !isWorking(service)) {
                started.remove(entry.getKey());
                app.unbindService(entry.getValue());
            }
        }
    }

    // Robolectric's record of the services it bound for real, by component.
    private Map<?, ?> boundRecords() {
        ShadowInstrumentation instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        return ReflectionHelpers.getField(ReflectionHelpers.getField(instrumentation, "realBoundServices"), "records");
    }

    /**
     * The running instance of a service, or null.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) find(new ComponentName(app, type));
    }

    private Service find(ComponentName component) {
        Object record = boundRecords().get(component);
        return record != null ? (Service) ReflectionHelpers.getField(record, "service") : null;
    }

    /**
     * Records the local broadcasts of the given actions, in order.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /**
     * The row of the track at position, as the list shows it.
     */
    View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Long-presses the row of position and picks the entry titled title from its context menu.
     */
    void chooseFromRowMenu(int position, String title) {
        openFromRowMenu(position, title);
        settle();
    }

    /**
     * As chooseFromRowMenu, but what the choice sets going is left waiting.
     */
    void openFromRowMenu(int position, String title) {
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu of row " + position);
    }

    static String picture(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
