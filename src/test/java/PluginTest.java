import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.component.VelrotorAlbumModel;

import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job through the host's joining of the plug-in (HostExample.Host), on media made here. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostExample.DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginTest {
    private static final String INIT = "velrotor-album-init";
    private static final String ALBUM = "velrotor-album";
    private static final String CAMERA = "velrotor-camera";
    private static final String EDIT = "velrotor-edit";

    @Rule
    public TemporaryFolder media = new TemporaryFolder();

    private File picture(String name, int day) throws Exception {
        File file = new File(media.getRoot(), name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(day * 86400000L);
        return file;
    }

    /** Two albums: Camera/new.jpg, Camera/clip.mp4, Screens/shot.png, Camera/old.jpg, newest first. */
    private HostExample.Host host(boolean deny) throws Exception {
        picture("Camera/old.jpg", 1);
        picture("Screens/shot.png", 2);
        File clip = new File(media.getRoot(), "Camera/clip.mp4");
        Files.write(clip.toPath(), new byte[100]);
        clip.setLastModified(3 * 86400000L);
        picture("Camera/new.jpg", 4);
        HostExample.Host host = new HostExample.Host(media.getRoot(), deny);
        host.call(ALBUM, "setEventCallback");
        return host;
    }

    private static View view(HostExample.Host host, String name) {
        return ((UniComponent<?>) host.plugins.get(name)).getHostView();
    }

    private static List<String> grid(HostExample.Host host) {
        GridView grid = (GridView) view(host, ALBUM);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) instanceof VelrotorAlbumModel) {
                names.add(new File(((VelrotorAlbumModel) grid.getAdapter().getItem(i)).getPath()).getName());
            }
        }
        return names;
    }

    private static void tapCell(HostExample.Host host, int cell) throws Exception {
        host.tap(ALBUM, cell % 4 * 180 + 90, cell / 4 * 180 + 90);
    }

    private static String type(HostExample.Host host, String label) {
        return ((JSONObject) host.answer(label)).getString("type");
    }

    @Test
    public void licenceRefusesKeysNotSignedForTheApp() throws Exception {
        HostExample.Host host = host(false);
        for (String key : new String[]{"bm90IGEga2V5", "", null}) {
            host.call(INIT, "initAuth", key);
            assertEquals(false, host.answer(INIT + ".initAuth"));
        }
        host.call(INIT, "getAuthState");
        assertEquals(false, host.answer(INIT + ".getAuthState"));
        assertTrue(host.out.contains("toast: 插件未授权"));
    }

    @Test
    public void refusedPermissionsAnswerNoAuthority() throws Exception {
        HostExample.Host host = host(true);
        assertEquals("noAuthority", type(host, ALBUM + ".setEventCallback"));
        assertNull(((GridView) view(host, ALBUM)).getAdapter());
        host.call(CAMERA, "checkPermission");
        assertEquals("noAuthority", type(host, CAMERA + ".checkPermission"));
        assertEquals(0, ((ViewGroup) view(host, CAMERA)).getChildCount());
    }

    @Test
    public void gridShowsNewestFirstByTypeAndAlbum() throws Exception {
        HostExample.Host host = host(false);
        assertEquals(Arrays.asList("new.jpg", "clip.mp4", "shot.png", "old.jpg"), grid(host));
        host.call(ALBUM, "getAlbumTypeNames");
        assertEquals(Arrays.asList("Camera", "Screens"), host.answer(ALBUM + ".getAlbumTypeNames"));
        host.call(ALBUM, "albumType", 1);
        assertEquals(Arrays.asList("new.jpg", "shot.png", "old.jpg"), grid(host));
        host.call(ALBUM, "albumType", 2);
        assertEquals(Arrays.asList("clip.mp4"), grid(host));
        host.call(ALBUM, "albumType", 0);
        host.call(ALBUM, "loadAlbum", "Screens");
        assertEquals(Arrays.asList("shot.png"), grid(host));
        host.call(ALBUM, "loadAlbum", "");
        assertEquals(4, grid(host).size());
    }

    @Test
    public void tapsCheckWithinLimitsInCheckingOrder() throws Exception {
        HostExample.Host host = host(false);
        host.call(ALBUM, "setCustomButtons", JSON.parseArray("[{\"title\":\"拍照\"}]"));
        host.call(ALBUM, "setMaxCount", 1);
        host.call(ALBUM, "setMaxVideoCount", 1);
        tapCell(host, 2);
        tapCell(host, 1);
        tapCell(host, 3);
        assertEquals("maxCount", type(host, ALBUM + ".setEventCallback"));
        tapCell(host, 0);
        assertEquals("customButton", type(host, ALBUM + ".setEventCallback"));
        String clip = new File(media.getRoot(), "Camera/clip.mp4").getPath();
        String newest = new File(media.getRoot(), "Camera/new.jpg").getPath();
        host.call(ALBUM, "getCheckedImageOrginPaths");
        assertEquals(Arrays.asList(clip, newest), host.answer(ALBUM + ".getCheckedImageOrginPaths"));
        host.call(ALBUM, "getCheckedImagePathsSymbolicLink");
        List<?> links = (List<?>) host.answer(ALBUM + ".getCheckedImagePathsSymbolicLink");
        assertTrue(Files.isSymbolicLink(new File((String) links.get(1)).toPath()));
        host.call(ALBUM, "getSymbolicLinkRealLind");
        assertEquals(Arrays.asList(clip, newest), host.answer(ALBUM + ".getSymbolicLinkRealLind"));
        host.call(ALBUM, "clearCheckedIndex", 0);
        tapCell(host, 1);
        host.call(ALBUM, "getCheckedImagePaths");
        assertEquals(Arrays.asList(), host.answer(ALBUM + ".getCheckedImagePaths"));
    }

    @Test
    public void lookSettersChangeTheGrid() throws Exception {
        HostExample.Host host = host(false);
        host.call(ALBUM, "setSpanCount", 3);
        host.call(ALBUM, "setGutter", 10);
        host.call(ALBUM, "setAlbumColor", "#000000");
        host.call(ALBUM, "setRound", 20);
        host.call(ALBUM, "setAlbumSelectNum", true);
        host.call(ALBUM, "setSelectNumColor", "#FF0000");
        host.tap(ALBUM, 100, 100);
        GridView grid = (GridView) view(host, ALBUM);
        assertEquals(3, grid.getNumColumns());
        assertEquals(10, grid.getHorizontalSpacing());
        assertEquals(Color.BLACK, ((ColorDrawable) grid.getBackground()).getColor());
        ViewGroup cell = (ViewGroup) grid.getChildAt(0);
        Outline outline = new Outline();
        cell.getChildAt(0).getOutlineProvider().getOutline(cell.getChildAt(0), outline);
        assertEquals(20, outline.getRadius(), 0);
        TextView badge = (TextView) cell.getChildAt(1);
        assertEquals("1", badge.getText().toString());
        assertEquals(Color.RED, ((GradientDrawable) badge.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void exifAndLocationMarks() throws Exception {
        String geo = picture("Trips/geo.jpg", 5).getPath();
        ExifInterface exif = new ExifInterface(geo);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "30/1,15/1,3000/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "120/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        HostExample.Host host = host(false);
        host.call(ALBUM, "getImageExif", geo);
        JSONObject facts = (JSONObject) host.answer(ALBUM + ".getImageExif");
        assertEquals(-30.258333, facts.getDoubleValue("latitude"), 1e-5);
        assertEquals(120.5, facts.getDoubleValue("longitude"), 1e-5);
        assertEquals(40, facts.getIntValue("width"));
        host.call(ALBUM, "showLocation", true);
        GridView grid = (GridView) view(host, ALBUM);
        assertEquals(2, ((ViewGroup) grid.getChildAt(0)).getChildCount());
        assertEquals(1, ((ViewGroup) grid.getChildAt(1)).getChildCount());
    }

    @Test
    public void editsAreSavedAndSwappedIntoTheGrid() throws Exception {
        HostExample.Host host = host(false);
        tapCell(host, 0);
        String newest = new File(media.getRoot(), "Camera/new.jpg").getPath();
        host.call(EDIT, "edit", JSON.parseObject("{\"type\":\"image\",\"path\":\"" + newest + "\"}"));
        JSONObject result = (JSONObject) host.answer(EDIT + ".edit");
        assertEquals("editImage", result.getString("type"));
        String saved = result.getJSONObject("data").getString("savePath");
        assertEquals(40, BitmapFactory.decodeFile(saved).getWidth());
        host.call(ALBUM, "changeListEditImage", result.getJSONObject("data"));
        assertEquals(new File(saved).getName(), grid(host).get(0));
        host.call(ALBUM, "getCheckedImagePaths");
        assertEquals(Arrays.asList(saved), host.answer(ALBUM + ".getCheckedImagePaths"));
        String clip = new File(media.getRoot(), "Camera/clip.mp4").getPath();
        host.call(EDIT, "edit", JSON.parseObject("{\"type\":\"video\",\"path\":\"" + clip + "\"}"));
        result = (JSONObject) host.answer(EDIT + ".edit");
        assertEquals("editVideo", result.getString("type"));
        assertEquals(100, new File(result.getJSONObject("data").getString("savePath")).length());
    }

    private static boolean leftIsRed(HostExample.Host host) {
        int pixel = BitmapFactory.decodeFile(((JSONObject) host.answer(CAMERA + ".setEventCallback")).getString("data")).getPixel(2, 2);
        return Color.red(pixel) > Color.blue(pixel);
    }

    @Test
    public void cameraTakesPhotosAndVideos() throws Exception {
        HostExample.Host host = host(false);
        assertTrue(host.out.contains(CAMERA + " fired: onViewCreated"));
        host.call(CAMERA, "checkPermission");
        assertEquals("success", type(host, CAMERA + ".checkPermission"));
        ViewGroup view = (ViewGroup) view(host, CAMERA);
        Camera camera = ReflectionHelpers.getField(view.getChildAt(0), "mCamera");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        host.call(CAMERA, "setEventCallback");
        host.call(CAMERA, "continueTake", true);
        host.call(CAMERA, "setCameraSize", 700, 500);
        host.call(CAMERA, "takePhotoAction");
        assertTrue(leftIsRed(host));
        assertTrue(shadowOf(camera).isPreviewing());
        host.call(CAMERA, "useFrontCamera", true);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        host.call(CAMERA, "frontPictureReverse", true);
        host.call(CAMERA, "continueTake", false);
        host.call(CAMERA, "takePhotoAction");
        assertFalse(leftIsRed(host));
        camera = ReflectionHelpers.getField(view.getChildAt(0), "mCamera");
        assertEquals(false, shadowOf(camera).isPreviewing());
        host.call(CAMERA, "resetCameraPreview");
        assertTrue(shadowOf(camera).isPreviewing());
        host.call(CAMERA, "flashLightAction", true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        host.tap(CAMERA, 100, 100);
        assertEquals(1, camera.getParameters().getFocusAreas().size());
        host.call(CAMERA, "changeType", 2);
        assertEquals(View.VISIBLE, view.getChildAt(1).getVisibility());
        host.call(CAMERA, "takeVideoAction", true);
        host.waitFor(2000);
        assertTrue(host.out.contains(CAMERA + ".setEventCallback: {\"data\":1,\"type\":\"recordingTime\"}"));
        host.call(CAMERA, "stopRecordAction");
        assertEquals("takeVideo", type(host, CAMERA + ".setEventCallback"));
        assertEquals("00:00:00", ((TextView) view.getChildAt(1)).getText().toString());
    }

    @Test
    public void imageViewZoomsAndPans() throws Exception {
        HostExample.Host host = host(false);
        host.call("velrotor-show-image", "setImageFilePath", new File(media.getRoot(), "Camera/new.jpg").getPath());
        ImageView view = (ImageView) view(host, "velrotor-show-image");
        float[] fit = new float[9];
        view.getImageMatrix().getValues(fit);
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        for (int step = 0; step <= 10; step++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 300 - step * 25;
            at[1].x = 400 + step * 25;
            at[0].y = at[1].y = 600;
            int action = step == 0 ? MotionEvent.ACTION_DOWN
                    : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, action, step == 0 ? 1 : 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        float[] zoomed = new float[9];
        view.getImageMatrix().getValues(zoomed);
        assertTrue(zoomed[Matrix.MSCALE_X] > fit[Matrix.MSCALE_X] * 1.5);
        view.dispatchTouchEvent(MotionEvent.obtain(t + 500, t + 500, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 500, t + 600, MotionEvent.ACTION_MOVE, 300, 100, 0));
        float[] panned = new float[9];
        view.getImageMatrix().getValues(panned);
        assertTrue(panned[Matrix.MTRANS_X] > zoomed[Matrix.MTRANS_X] + 100);
    }
}
