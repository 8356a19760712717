import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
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
 * The host's part, under Robolectric: creates the plug-in's modules and components from
 * package.json, plays page script's calls from -Dcalls on the media in -Dmedia, answers the
 * permission requests (-Ddeny=true refuses them) and prints what the plug-in answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostExample.DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {

    @Test
    public void run() throws Exception {
        Host host = new Host(new File(System.getProperty("media")), Boolean.getBoolean("deny"));
        JSONArray calls = JSON.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), "UTF-8"));
        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            if (call.containsKey("wait")) {
                host.waitFor(call.getIntValue("wait"));
            } else if (call.containsKey("tap")) {
                host.tap(call.getString("name"), call.getJSONArray("tap").getFloatValue(0), call.getJSONArray("tap").getFloatValue(1));
            } else {
                host.call(call.getString("name"), call.getString("method"), call.getJSONArray("args").toArray());
            }
        }
        host.savePictures(new File("target"));
    }

    public static class Host {
        public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        public final Map<String, Object> plugins = new LinkedHashMap<>();
        public final List<String> out = new ArrayList<>();
        private final List<SurfaceView> mSurfaces = new ArrayList<>();
        private final boolean mDeny;
        private ShadowActivity.PermissionsRequest mAnswered;
        private int mToasts;
        /** The user answers requests once the page's first script has run. */
        private boolean mAnswering;

        public Host(File media, boolean deny) throws Exception {
            mDeny = deny;
            for (int facing = 0; facing < 2; facing++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                info.facing = facing;
                info.orientation = 90;
                ShadowCamera.addCameraInfo(facing, info);
            }
            ShadowEnvironment.addExternalDir("sdcard");
            allFilesAccess(AppOpsManager.MODE_DEFAULT);
            Robolectric.setupContentProvider(MediaProvider.class, "media").scan(media);
            LinearLayout page = new LinearLayout(activity);
            page.setOrientation(LinearLayout.VERTICAL);
            activity.setContentView(page);
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            UniSDKInstance instance = new UniSDKInstance(activity) {
                @Override
                public void fireEvent(UniComponent<?> component, String type) {
                    for (Map.Entry<String, Object> plugin : plugins.entrySet()) {
                        if (plugin.getValue() == component) {
                            print(plugin.getKey() + " fired: " + type);
                        }
                    }
                }
            };
            JSONArray list = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), "UTF-8"))
                    .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins");
            for (int i = 0; i < list.size(); i++) {
                String name = list.getJSONObject(i).getString("name");
                Class<?> cls = Class.forName(list.getJSONObject(i).getString("class"));
                if ("module".equals(list.getJSONObject(i).getString("type"))) {
                    UniModule module = (UniModule) cls.getConstructor().newInstance();
                    module.mUniSDKInstance = instance;
                    plugins.put(name, module);
                } else {
                    UniComponent<?> component = (UniComponent<?>) cls.getConstructor(UniSDKInstance.class,
                            AbsVContainer.class, AbsComponentData.class).newInstance(instance, null, null);
                    plugins.put(name, component);
                    page.addView(component.createView(), new LinearLayout.LayoutParams(-1, height));
                }
                settle();
            }
            mAnswering = true;
        }

        /** Calls a @UniJSMethod; each callback parameter gets a callback that prints what it gets. */
        public void call(String name, String method, Object... args) throws Exception {
            Object plugin = plugins.get(name);
            for (Method m : plugin.getClass().getMethods()) {
                if (m.getName().equals(method) && m.isAnnotationPresent(UniJSMethod.class)) {
                    Object[] values = new Object[m.getParameterCount()];
                    int next = 0;
                    for (int i = 0; i < values.length; i++) {
                        Class<?> type = m.getParameterTypes()[i];
                        values[i] = type == UniJSCallback.class ? callback(name + "." + method)
                                : TypeUtils.cast(args[next++], type, ParserConfig.getGlobalInstance());
                    }
                    try {
                        m.invoke(plugin, values);
                    } catch (InvocationTargetException e) {
                        print(name + "." + method + " threw: " + e.getCause());
                    }
                    settle();
                    return;
                }
            }
            print(name + " has no method " + method);
        }

        private UniJSCallback callback(final String label) {
            return new UniJSCallback() {
                @Override
                public void invoke(Object data) {
                    print(label + ": " + JSON.toJSONString(data));
                }

                @Override
                public void invokeAndKeepAlive(Object data) {
                    print(label + ": " + JSON.toJSONString(data));
                }
            };
        }

        /** What the callback of this label got last, as JSON. */
        public Object answer(String label) {
            for (int i = out.size() - 1; i >= 0; i--) {
                if (out.get(i).startsWith(label + ": ")) {
                    return JSON.parse(out.get(i).substring(label.length() + 2));
                }
            }
            return null;
        }

        /** A finger's tap at x, y on a component's view. */
        public void tap(String name, float x, float y) throws Exception {
            View view = ((UniComponent<?>) plugins.get(name)).getHostView();
            long time = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
            settle();
        }

        /** Lets time pass, as page script's setTimeout would. */
        public void waitFor(int millis) throws Exception {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
            settle();
        }

        /** Runs the main looper until the plug-in's background work has answered. */
        public void settle() throws Exception {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            for (int quiet = 0; quiet < 6; ) {
                Thread.sleep(25);
                boolean busy = !looper.isIdle();
                looper.idleFor(Duration.ofMillis(25));
                if (ShadowToast.shownToastCount() > mToasts) {
                    mToasts = ShadowToast.shownToastCount();
                    print("toast: " + ShadowToast.getTextOfLatestToast());
                }
                busy |= mAnswering && answerRequests() | makeSurfaces(activity.getWindow().getDecorView());
                quiet = busy ? 0 : quiet + 1;
            }
        }

        /** Answers permission requests as the user would, and runs the activities started for a result. */
        private boolean answerRequests() throws Exception {
            boolean answered = false;
            ShadowActivity screen = shadowOf(activity);
            ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
            if (request != null && request != mAnswered) {
                mAnswered = request;
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, mDeny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
                if (!mDeny) {
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                }
                print((mDeny ? "refused: " : "allowed: ") + Arrays.toString(request.requestedPermissions));
                for (Object plugin : plugins.values()) {
                    if (plugin instanceof UniComponent) {
                        ((UniComponent<?>) plugin).onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                    }
                }
                answered = true;
            }
            ShadowActivity.IntentForResult started;
            while ((started = screen.getNextStartedActivityForResult()) != null) {
                int resultCode = Activity.RESULT_CANCELED;
                Intent data = null;
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                    continue;
                } else if (Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(started.intent.getAction())) {
                    print((mDeny ? "refused: " : "allowed: ") + "all files access");
                    allFilesAccess(mDeny ? AppOpsManager.MODE_ERRORED : AppOpsManager.MODE_ALLOWED);
                } else {
                    print("opened: " + started.intent.getComponent().getClassName());
                    Activity opened = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                            .asSubclass(Activity.class), started.intent).setup().get();
                    resultCode = shadowOf(opened).getResultCode();
                    data = shadowOf(opened).getResultIntent();
                }
                for (Object plugin : plugins.values()) {
                    if (plugin instanceof UniComponent) {
                        ((UniComponent<?>) plugin).onActivityResult(started.requestCode, resultCode, data);
                    } else {
                        ((UniModule) plugin).onActivityResult(started.requestCode, resultCode, data);
                    }
                }
                answered = true;
            }
            return answered;
        }

        private void allFilesAccess(int mode) {
            activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                    activity.getApplicationInfo().uid, activity.getPackageName(), mode);
        }

        /** The device creates the surface of each surface view that is shown. */
        private boolean makeSurfaces(View view) {
            boolean made = false;
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    made |= makeSurfaces(((ViewGroup) view).getChildAt(i));
                }
            } else if (view instanceof SurfaceView && !mSurfaces.contains(view)) {
                mSurfaces.add((SurfaceView) view);
                SurfaceHolder holder = ((SurfaceView) view).getHolder();
                for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(holder);
                }
                made = true;
            }
            return made;
        }

        public void savePictures(File dir) throws Exception {
            for (Map.Entry<String, Object> plugin : plugins.entrySet()) {
                if (plugin.getValue() instanceof UniComponent) {
                    View view = ((UniComponent<?>) plugin.getValue()).getHostView();
                    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    view.draw(new Canvas(bitmap));
                    File file = new File(dir, plugin.getKey() + ".png");
                    try (FileOutputStream png = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                    }
                    print("saved: " + file);
                }
            }
        }

        private void print(String line) {
            out.add(line);
            System.out.println(line);
        }
    }

    /** The device's camera: it stops the preview and hands a JPEG of the picture size, left half red, right half blue. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        @RealObject
        private Camera mCamera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            mCamera.stopPreview();
            Camera.Size size = mCamera.getParameters().getPictureSize();
            Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLUE);
            Paint red = new Paint();
            red.setColor(Color.RED);
            new Canvas(frame).drawRect(0, 0, size.width / 2f, size.height, red);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, data);
            jpeg.onPictureTaken(data.toByteArray(), mCamera);
        }
    }
}
