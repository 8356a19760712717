/*
 * Replays page-script calls against the album plug-ins inside Robolectric. Host reads
 * package.json, creates each listed module or component on one shared UniSDKInstance, and stacks
 * the component views in a vertical page. run then feeds the calls file, step by step, to
 * Host.call, Host.tap or Host.waitFor. Each of those ends in settle, which pumps the main looper
 * and reports new toasts; once construction is done, settle also answers permission requests and
 * result activities through answerRequests. All output goes through print into Host.out and
 * standard output, and at the end each component's view is drawn to a PNG.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.android.providers.media.MediaProvider;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host under Robolectric: creates the plug-ins that package.json names, plays page script's
 * calls from -Dcalls on the media folder -Dmedia, answers permission requests (-Ddeny=true
 * refuses), prints all that the plug-in answers and saves each view to target/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostExample.DeviceCamera.class, HostExample.DeviceSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {

    @Test
    public void run() throws Exception {
        // Boolean.getBoolean is false unless the property is exactly "true" (case ignored), so
        // without -Ddeny every request is allowed.
        Host host = new Host(new File(System.getProperty("media")), Boolean.getBoolean("deny"));
        // The calls file must be a JSON array of objects. Each entry is one step, run in file
        // order, and a step starts only after the previous one has settled.
        for (Object item : JSON.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), "UTF-8"))) {
            JSONObject call = (JSONObject) item;
            JSONArray tap = call.getJSONArray("tap");
            // wait is tested first, so an entry holding both wait and tap only waits. An entry
            // with neither must carry name, method and args.
            if (call.containsKey("wait")) {
                host.waitFor(call.getIntValue("wait"));
            } else if (tap != null) {
                // tap is [x, y] in the component view's own pixels; for example, [100, 50] lands
                // 100 px right of and 50 px below its top-left corner.
                host.tap(call.getString("name"), tap.getFloatValue(0), tap.getFloatValue(1));
            } else {
                // call converts each element of args to the type of the matching parameter.
                host.call(call.getString("name"), call.getString("method"), call.getJSONArray("args").toArray());
            }
        }
        // plugins keeps package.json order, so PNGs are written and announced in that order.
        // Modules have no view and are skipped.
        for (Map.Entry<String, Object> plugin : host.plugins.entrySet()) {
            if (plugin.getValue() instanceof UniComponent) {
                View view = ((UniComponent<?>) plugin.getValue()).getHostView();
                // The bitmap takes the view's laid-out size. Under the w360dp-h640dp-xhdpi
                // qualifier (density 2), a component is 720 px wide and 1280 px tall.
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                // The bitmap is filled with black first, so areas the view leaves transparent show
                // as black in the PNG.
                bitmap.eraseColor(Color.BLACK);
                view.draw(new Canvas(bitmap));
                // The target directory must already exist, or FileOutputStream throws
                // FileNotFoundException.
                try (FileOutputStream png = new FileOutputStream("target/" + plugin.getKey() + ".png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                }
                host.print("saved: target/" + plugin.getKey() + ".png");
            }
        }
    }

    // Owns the Activity, the plug-ins and every printed line. Construction must finish before
    // call, tap or waitFor, and each of those returns only after the looper has settled.
    public static class Host {
        /**
         * setup takes the Activity through create, start and resume, so it is already showing when
         * plug-in views are added.
         */
        public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        /**
         * Keyed by each plug-in's package.json name, in list order. The values are UniModule or
         * UniComponent instances.
         */
        public final Map<String, Object> plugins = new LinkedHashMap<>();
        /**
         * Every printed line, in order, so a run's output can be checked afterwards.
         */
        public final List<String> out = new ArrayList<>();
        /** What each callback, by "name.method", got last. */
        public final Map<String, Object> answers = new LinkedHashMap<>();
        private final boolean mDeny;
        /**
         * The last request answered. It is compared by identity, so the same request is answered
         * once while a newer request object is seen as new.
         */
        private ShadowActivity.PermissionsRequest mAnswered;
        /**
         * Number of toasts already reported, so settle prints only the ones shown since then.
         */
        private int mToasts;
        /**
         * Thread count taken before any plug-in exists; settle treats threads above it as plug-in
         * work still running.
         */
        private final int mThreads = Thread.activeCount();
        /** The user answers requests once the page's first script has run. */
        private boolean mAnswering;

        public Host(File media, boolean deny) throws Exception {
            mDeny = deny;
            // Registers camera ids 0 and 1 with facing 0 (CAMERA_FACING_BACK) and 1
            // (CAMERA_FACING_FRONT), both at orientation 90.
            for (int facing = 0; facing < 2; facing++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                info.facing = facing;
                info.orientation = 90;
                ShadowCamera.addCameraInfo(facing, info);
            }
            ShadowEnvironment.addExternalDir("sdcard");
            // All-files access starts in the default mode until the settings screen is answered in
            // answerRequests.
            allFilesAccess(AppOpsManager.MODE_DEFAULT);
            // The provider is registered under the authority media and given the media folder
            // through scan before any plug-in is created.
            Robolectric.setupContentProvider(MediaProvider.class, "media").scan(media);
            LinearLayout page = new LinearLayout(activity);
            page.setOrientation(LinearLayout.VERTICAL);
            activity.setContentView(page);
            // One instance is shared by all plug-ins, and every component event it fires becomes a
            // printed line.
            UniSDKInstance instance = new UniSDKInstance(activity) {
                @Override
                public void fireEvent(UniComponent<?> component, String type) {
                    print(component.getClass().getSimpleName() + " fired: " + type);
                }
            };
            // package.json must hold _dp_nativeplugin.android.plugins as an array of {name, class,
            // type}. Any type other than module is built as a component.
            JSONArray list = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), "UTF-8"))
                    .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins");
            for (int i = 0; i < list.size(); i++) {
                Class<?> cls = Class.forName(list.getJSONObject(i).getString("class"));
                Object plugin;
                if ("module".equals(list.getJSONObject(i).getString("type"))) {
                    // Modules need a public no-argument constructor and receive the instance
                    // through the mUniSDKInstance field.
                    plugin = cls.getConstructor().newInstance();
                    ((UniModule) plugin).mUniSDKInstance = instance;
                } else {
                    // Components need the (UniSDKInstance, AbsVContainer, AbsComponentData)
                    // constructor and are created with no parent and no data.
                    plugin = cls.getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                            .newInstance(instance, null, null);
                    // Each component is as tall as the screen, 1280 px here, so only the first one
                    // fits on screen. The others still get a full-size view to draw.
                    int height = activity.getResources().getDisplayMetrics().heightPixels;
                    page.addView(((UniComponent<?>) plugin).createView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
                }
                plugins.put(list.getJSONObject(i).getString("name"), plugin);
                // Settling after each plug-in lets its start-up work finish before the next one is
                // created.
                settle();
            }
            // Until now settle skips answerRequests. A request raised during construction waits
            // for the first call, tap or wait, and is still found then because mAnswered is null.
            mAnswering = true;
        }

        /** Calls a @UniJSMethod; each callback parameter gets one that prints what it gets. */
        public void call(String name, String method, Object... args) throws Exception {
            // label names the callback in answers and printed lines; for example, name a and
            // method b give "a.b".
            final String label = name + "." + method;
            // getMethods includes inherited public methods. The first one with this name and
            // @UniJSMethod is used, and the search stops there.
            for (Method m : plugins.get(name).getClass().getMethods()) {
                if (m.getName().equals(method) && m.isAnnotationPresent(UniJSMethod.class)) {
                    Object[] values = new Object[m.getParameterCount()];
                    // i walks the parameters and next walks args, which only non-callback
                    // parameters consume. For (String, UniJSCallback, int) with args ["x", 3],
                    // next goes 0, 1, 2 and the callback slot takes nothing. Fewer args than such
                    // parameters throws ArrayIndexOutOfBoundsException.
                    for (int i = 0, next = 0; i < values.length; i++) {
                        values[i] = m.getParameterTypes()[i] != UniJSCallback.class
                                ? TypeUtils.cast(args[next++], m.getParameterTypes()[i], ParserConfig.getGlobalInstance())
                                : new UniJSCallback() {
                                    @Override
                                    public void invoke(Object data) {
                                        // Each call makes a fresh callback per slot. A later
                                        // answer under the same label replaces the earlier one in
                                        // answers.
                                        answers.put(label, data);
                                        print(label + ": " + JSON.toJSONString(data));
                                    }

                                    @Override
                                    public void invokeAndKeepAlive(Object data) {
                                        // Keep-alive answers are treated like one-time answers, so
                                        // one callback may be recorded and printed many times.
                                        invoke(data);
                                    }
                                };
                    }
                    try {
                        m.invoke(plugins.get(name), values);
                    } catch (ReflectiveOperationException e) {
                        // An exception thrown by the plug-in arrives wrapped in
                        // InvocationTargetException and is printed by its cause, so the replay
                        // carries on.
                        print(label + " threw: " + e.getCause());
                    }
                    // Settling here lets the next step see the effects of background work this
                    // call started.
                    settle();
                    return;
                }
            }
            // Reached only when no public @UniJSMethod has that name.
            print(name + " has no method " + method);
        }

        /** A finger's tap at x, y on a component's view. */
        public void tap(String name, float x, float y) throws Exception {
            View view = ((UniComponent<?>) plugins.get(name)).getHostView();
            // Both events share the same downTime, and the up event comes 50 ms later. metaState 0
            // means no modifier keys.
            long time = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
            settle();
        }

        public void waitFor(int millis) throws Exception {
            // idleFor advances the paused main looper's clock by millis and runs every task due by
            // then, so delayed posts inside that window fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
            settle();
        }

        /** Runs the main looper until the plug-in's background threads (5 s at most) are done and all is quiet. */
        private void settle() throws Exception {
            // Each round sleeps 25 ms of real time for background threads, then advances the
            // looper 25 ms. The loop ends after six quiet rounds in a row, so it takes at least
            // about 150 ms.
            for (int quiet = 0, round = 0; quiet < 6; round++) {
                Thread.sleep(25);
                // Read before idleFor, because afterwards the looper is usually idle; a task
                // pending here makes the round busy.
                boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
                // shownToastCount only grows. When several toasts appear in one round, only the
                // latest one's text is printed.
                if (ShadowToast.shownToastCount() > mToasts) {
                    mToasts = ShadowToast.shownToastCount();
                    print("toast: " + ShadowToast.getTextOfLatestToast());
                }
                // && binds tighter than ||. A round is busy if answering is on and answerRequests
                // handled something, or if more threads exist than at start and fewer than 200
                // rounds (about 5 s of sleeping) have passed. After that, live threads no longer
                // keep it busy.
                busy |= mAnswering && answerRequests() || Thread.activeCount() > mThreads && round < 200;
                // For example, rounds that are busy, quiet, quiet, busy leave quiet at 0, 1, 2, 0.
                quiet = busy ? 0 : quiet + 1;
            }
        }

        /** Answers permission requests as the user would, and runs the activities started for a result. */
        private boolean answerRequests() throws Exception {
            ShadowActivity screen = shadowOf(activity);
            // Only the latest request is visible each round. It counts as new only when it is a
            // different object from mAnswered.
            ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
            boolean answered = request != null && request != mAnswered;
            if (answered) {
                mAnswered = request;
                int[] results = new int[request.requestedPermissions.length];
                // Every permission in one request gets the same answer: all granted or all denied.
                Arrays.fill(results, mDeny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
                if (!mDeny) {
                    // Granting on the application as well makes later permission checks succeed,
                    // not only the result callback.
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                }
                print((mDeny ? "refused: " : "allowed: ") + Arrays.toString(request.requestedPermissions));
                // Only components receive onRequestPermissionsResult; modules are not told.
                for (Object plugin : plugins.values()) {
                    if (plugin instanceof UniComponent) {
                        ((UniComponent<?>) plugin).onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                    }
                }
            }
            // Drains, oldest first, every activity started for a result since the last round.
            for (ShadowActivity.IntentForResult started; (started = screen.getNextStartedActivityForResult()) != null; ) {
                String action = started.intent.getAction();
                Activity opened = null;
                // The all-files-access screen is not opened. Its answer goes straight to the
                // app-op, and the plug-ins then get RESULT_CANCELED with no data.
                if (Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(action)) {
                    print((mDeny ? "refused: " : "allowed: ") + "all files access");
                    allFilesAccess(mDeny ? AppOpsManager.MODE_ERRORED : AppOpsManager.MODE_ALLOWED);
                } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action)) {
                    // Any other action needs an explicit component. That class is built and set
                    // up, and its result is read at once, so only a result set during create,
                    // start or resume reaches the plug-ins.
                    print("opened: " + started.intent.getComponent().getClassName());
                    opened = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                            .asSubclass(Activity.class), started.intent).setup().get();
                } else {
                    // A permission-request intent is already handled by the request path above, so
                    // it is skipped without notifying anyone or counting as work.
                    continue;
                }
                int resultCode = opened == null ? Activity.RESULT_CANCELED : shadowOf(opened).getResultCode();
                Intent data = opened == null ? null : shadowOf(opened).getResultIntent();
                // Every plug-in hears every result and must match it by requestCode itself.
                // Anything that is not a component is cast to UniModule.
                for (Object plugin : plugins.values()) {
                    if (plugin instanceof UniComponent) {
                        ((UniComponent<?>) plugin).onActivityResult(started.requestCode, resultCode, data);
                    } else {
                        ((UniModule) plugin).onActivityResult(started.requestCode, resultCode, data);
                    }
                }
                // A handled activity makes the round busy, so settle keeps pumping for the work
                // its result sets off.
                answered = true;
            }
            return answered;
        }

        private void allFilesAccess(int mode) {
            // Sets the MANAGE_EXTERNAL_STORAGE app-op for this app's uid and package, where a
            // plug-in can read it back through AppOpsManager.
            activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                    activity.getApplicationInfo().uid, activity.getPackageName(), mode);
        }

        private void print(String line) {
            out.add(line);
            System.out.println(line);
        }
    }

    /** The device's surfaces: one is created when its view is shown. */
    @Implements(SurfaceView.class)
    public static class DeviceSurface extends ShadowSurfaceView {
        /**
         * The real SurfaceView behind this shadow; its holder is what the callbacks receive.
         */
        @RealObject
        private SurfaceView mView;

        @Implementation
        protected void onAttachedToWindow() {
            // Callbacks registered before attachment get surfaceCreated as soon as the view is
            // attached, so preview code waiting for a surface can start. Callbacks added later are
            // not called.
            for (SurfaceHolder.Callback callback : getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(mView.getHolder());
            }
        }
    }

    /** The device's camera: a photo stops the preview; it is red on the left, blue on the right. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        @RealObject
        private Camera mCamera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The preview is stopped first, so a plug-in must restart it before showing frames
            // again.
            mCamera.stopPreview();
            // The size is whatever picture size the plug-in set in the camera's parameters.
            Camera.Size size = mCamera.getParameters().getPictureSize();
            Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLUE);
            Canvas canvas = new Canvas(frame);
            // Clipping to the left half before drawColor paints only that half red; at 640x480,
            // columns 0 to 319 turn red and 320 to 639 stay blue.
            canvas.clipRect(0, 0, size.width / 2, size.height);
            canvas.drawColor(Color.RED);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, data);
            // Only the jpeg callback is called, synchronously on the caller's thread. shutter and
            // raw are never invoked.
            jpeg.onPictureTaken(data.toByteArray(), mCamera);
        }
    }
}
