/*
 * Robolectric tests that drive the album, camera, edit and image components through
 * HostExample.Host by component name and method, then check recorded answers, console output and
 * the view hierarchy. Each test first writes four small JPEG files with fixed modification times
 * under a temporary folder, so ordering and filtering have known results. Camera and surface
 * behaviour comes from the HostExample shadows, and native graphics mode lets bitmaps really be
 * encoded, decoded and sampled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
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
import java.util.Arrays;
import java.util.List;

/**
 * A 360x640 dp screen at xhdpi, 720x1280 px, fixes the pixel positions that tapCell and the camera
 * tap use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostExample.DeviceCamera.class, HostExample.DeviceSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginTest {
    private static final String ALBUM = "velrotor-album";
    private static final String CAMERA = "velrotor-camera";

    // A fresh folder per test serves as the media root handed to the host.
    @Rule
    public TemporaryFolder media = new TemporaryFolder();
    private HostExample.Host host;

    private String file(String name, int day) throws Exception {
        File file = new File(media.getRoot(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Every file, even those named .png or .mp4, holds a 40x30 JPEG; the EXIF and edit
            // tests rely on the width of 40.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The day number becomes the modified time in milliseconds since the epoch, e.g. day 4 is
        // 345,600,000; a higher day sorts earlier in the grid.
        file.setLastModified(day * 86400000L);
        return file.getPath();
    }

    /** Albums Camera and Screens, newest first: new.jpg, clip.mp4, shot.png, old.jpg. */
    private void start(boolean deny) throws Exception {
        file("Camera/old.jpg", 1);
        file("Screens/shot.png", 2);
        file("Camera/clip.mp4", 3);
        file("Camera/new.jpg", 4);
        // start(true) is used where permissions are expected to be refused.
        host = new HostExample.Host(media.getRoot(), deny);
        // Registers the album callback so its events are recorded under
        // velrotor-album.setEventCallback.
        host.call(ALBUM, "setEventCallback");
    }

    private View view(String name) {
        return ((UniComponent<?>) host.plugins.get(name)).getHostView();
    }

    private String grid() {
        GridView grid = (GridView) view(ALBUM);
        String names = "";
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Only model items are named, so a non-media cell such as a custom button is skipped.
            if (grid.getAdapter().getItem(i) instanceof VelrotorAlbumModel) {
                names += " " + new File(((VelrotorAlbumModel) grid.getAdapter().getItem(i)).getPath()).getName();
            }
        }
        return names.trim();
    }

    private void tapCell(int cell) throws Exception {
        // Taps x = cell * 180 + 90 at y = 90, e.g. cell 2 at (450, 90), the middle of a 180-px
        // slot in the top row.
        host.tap(ALBUM, cell * 180 + 90, 90);
    }

    private Object answer(String name, String method, Object... args) throws Exception {
        host.call(name, method, args);
        // Reads the answer the host recorded under the key name.method.
        return host.answers.get(name + "." + method);
    }

    private String event(String name) {
        // Reads the type field of the event recorded under the component's setEventCallback key.
        return ((JSONObject) host.answers.get(name + ".setEventCallback")).getString("type");
    }

    @Test
    public void licenceAndRefusedPermissions() throws Exception {
        start(true);
        // None of the three keys, a Base64 string, an empty string and null, verifies, so initAuth
        // answers false each time.
        for (String key : new String[]{"bm90IGEga2V5", "", null}) {
            assertEquals(false, answer("velrotor-album-init", "initAuth", key));
        }
        assertEquals(false, answer("velrotor-album-init", "getAuthState"));
        assertTrue(host.out.contains("toast: 插件未授权"));
        // With permissions refused, the album raises noAuthority and builds no adapter, and the
        // camera answers noAuthority and adds no children.
        assertEquals("noAuthority", event(ALBUM));
        assertNull(((GridView) view(ALBUM)).getAdapter());
        assertEquals("{\"type\":\"noAuthority\"}", JSON.toJSONString(answer(CAMERA, "checkPermission")));
        assertEquals(0, ((ViewGroup) view(CAMERA)).getChildCount());
    }

    @Test
    public void gridShowsNewestFirstByTypeAndAlbum() throws Exception {
        start(false);
        // Newest modified first across all albums: days 4, 3, 2, 1.
        assertEquals("new.jpg clip.mp4 shot.png old.jpg", grid());
        assertEquals(Arrays.asList("Camera", "Screens"), answer(ALBUM, "getAlbumTypeNames"));
        // albumType 1 keeps images, 2 keeps videos and 0 restores both; loadAlbum with an empty
        // name returns to all albums.
        host.call(ALBUM, "albumType", 1);
        assertEquals("new.jpg shot.png old.jpg", grid());
        host.call(ALBUM, "albumType", 2);
        assertEquals("clip.mp4", grid());
        host.call(ALBUM, "albumType", 0);
        host.call(ALBUM, "loadAlbum", "Screens");
        assertEquals("shot.png", grid());
        host.call(ALBUM, "loadAlbum", "");
        assertEquals("new.jpg clip.mp4 shot.png old.jpg", grid());
    }

    @Test
    public void tapsCheckWithinLimitsInCheckingOrder() throws Exception {
        start(false);
        // The custom button takes the first cell, so cells 1 to 3 hold new.jpg, clip.mp4 and
        // shot.png.
        host.call(ALBUM, "setCustomButtons", JSON.parseArray("[{title:'拍照'}]"));
        host.call(ALBUM, "setMaxCount", 1);
        host.call(ALBUM, "setMaxVideoCount", 1);
        // Taps clip.mp4, then new.jpg, filling the limits of one video and one image; the third
        // tap, on shot.png, is refused with maxCount.
        tapCell(2);
        tapCell(1);
        tapCell(3);
        assertEquals("maxCount", event(ALBUM));
        // Cell 0 is the custom button, which raises customButton instead of checking anything.
        tapCell(0);
        assertEquals("customButton", event(ALBUM));
        // Checked paths follow tap order, not grid order.
        List<String> checked = Arrays.asList(media.getRoot() + "/Camera/clip.mp4", media.getRoot() + "/Camera/new.jpg");
        assertEquals(checked, answer(ALBUM, "getCheckedImageOrginPaths"));
        List<?> links = (List<?>) answer(ALBUM, "getCheckedImagePathsSymbolicLink");
        // The second returned link exists on disk as a symbolic link, and getSymbolicLinkRealLind
        // maps the links back to the originals.
        assertTrue(Files.isSymbolicLink(new File((String) links.get(1)).toPath()));
        assertEquals(checked, answer(ALBUM, "getSymbolicLinkRealLind"));
        // Index 0 is the first checked item, clip.mp4, leaving only new.jpg.
        host.call(ALBUM, "clearCheckedIndex", 0);
        assertEquals(checked.subList(1, 2), answer(ALBUM, "getCheckedImagePaths"));
        host.call(ALBUM, "setAlbumSelectNum", true);
        host.call(ALBUM, "setSelectNumColor", "#FF0000");
        // Grid child 1 is new.jpg's cell; its child 1 is the selection badge, numbered 1 as the
        // only checked item and filled with the chosen colour.
        TextView badge = (TextView) ((ViewGroup) ((GridView) view(ALBUM)).getChildAt(1)).getChildAt(1);
        assertEquals("1", badge.getText().toString());
        assertEquals(Color.RED, ((GradientDrawable) badge.getBackground()).getColor().getDefaultColor());
        host.call(ALBUM, "clearCheckedImages");
        assertEquals(Arrays.asList(), answer(ALBUM, "getCheckedImagePaths"));
    }

    @Test
    public void exifAndLocationMarks() throws Exception {
        // Written before start so the scan picks it up; day 5 makes it the first cell.
        String geo = file("Trips/geo.jpg", 5);
        ExifInterface exif = new ExifInterface(geo);
        // 30° 15′ 30″ S gives -(30 + 15/60 + 30/3600) = -30.258333, and 120° 30′ E gives 120.5.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "30/1,15/1,3000/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "120/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        start(false);
        JSONObject facts = (JSONObject) answer(ALBUM, "getImageExif", geo);
        assertEquals(-30.258333, facts.getDoubleValue("latitude"), 1e-5);
        assertEquals(120.5, facts.getDoubleValue("longitude"), 1e-5);
        assertEquals(40, facts.getIntValue("width"));
        // With locations shown, the GPS-tagged first cell has one more child than the untagged
        // second cell.
        host.call(ALBUM, "showLocation", true);
        GridView grid = (GridView) view(ALBUM);
        assertEquals(2, ((ViewGroup) grid.getChildAt(0)).getChildCount());
        assertEquals(1, ((ViewGroup) grid.getChildAt(1)).getChildCount());
    }

    @Test
    public void editsAreSavedAndSwappedIntoTheGrid() throws Exception {
        start(false);
        // Checks new.jpg, the first cell when no custom button is set.
        tapCell(0);
        // The edit component answers with an editImage event whose data carries savePath.
        JSONObject result = (JSONObject) answer("velrotor-edit", "edit", JSON.parseObject("{type:'image',path:'" + media.getRoot() + "/Camera/new.jpg'}"));
        assertEquals("editImage", result.getString("type"));
        String saved = result.getJSONObject("data").getString("savePath");
        // The saved copy keeps the source's 40 px width.
        assertEquals(40, BitmapFactory.decodeFile(saved).getWidth());
        // Passing the edit data back puts the saved file in new.jpg's place, both in the grid and
        // in the checked list.
        host.call(ALBUM, "changeListEditImage", result.getJSONObject("data"));
        assertTrue(grid().startsWith(new File(saved).getName()));
        assertEquals(Arrays.asList(saved), answer(ALBUM, "getCheckedImagePaths"));
        // A video edit answers editVideo and writes a non-empty file.
        result = (JSONObject) answer("velrotor-edit", "edit", JSON.parseObject("{type:'video',path:'" + media.getRoot() + "/Camera/clip.mp4'}"));
        assertEquals("editVideo", result.getString("type"));
        assertTrue(new File(result.getJSONObject("data").getString("savePath")).length() > 0);
    }

    private boolean photoLeftIsRed() {
        // Samples pixel (2, 2), near the left edge, of the photo whose path the camera last
        // recorded; mirroring flips whether red outweighs blue there.
        int pixel = BitmapFactory.decodeFile(((JSONObject) host.answers.get(CAMERA + ".setEventCallback")).getString("data")).getPixel(2, 2);
        return Color.red(pixel) > Color.blue(pixel);
    }

    @Test
    public void cameraTakesPhotosAndVideos() throws Exception {
        start(false);
        assertTrue(host.out.contains("VelrotorCameraComponent fired: onViewCreated"));
        assertEquals("success", ((JSONObject) answer(CAMERA, "checkPermission")).getString("type"));
        ViewGroup view = (ViewGroup) view(CAMERA);
        // Child 0 is the SurfacePreview; its private mCamera is read by reflection.
        Camera camera = ReflectionHelpers.getField(view.getChildAt(0), "mCamera");
        // The back camera opens as id 0 and previews at once.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        host.call(CAMERA, "setEventCallback");
        // Continuous mode keeps preview running after the photo.
        host.call(CAMERA, "continueTake", true);
        // For a 700x500 request the nearest picture size offered by the shadow camera has width
        // 640.
        host.call(CAMERA, "setCameraSize", 700, 500);
        host.call(CAMERA, "takePhotoAction");
        assertTrue(photoLeftIsRed());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(640, camera.getParameters().getPictureSize().width);
        // Switching to the front camera reopens with id 1.
        host.call(CAMERA, "useFrontCamera", true);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        host.call(CAMERA, "frontPictureReverse", true);
        // Mirrored and not continuous: the left edge is no longer red and preview stays stopped.
        host.call(CAMERA, "continueTake", false);
        host.call(CAMERA, "takePhotoAction");
        assertFalse(photoLeftIsRed());
        // useFrontCamera built a new Camera, so the field is read again.
        camera = ReflectionHelpers.getField(view.getChildAt(0), "mCamera");
        assertFalse(shadowOf(camera).isPreviewing());
        host.call(CAMERA, "resetCameraPreview");
        assertTrue(shadowOf(camera).isPreviewing());
        host.call(CAMERA, "flashLightAction", true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // A tap on the camera view sets exactly one focus area.
        host.tap(CAMERA, 100, 100);
        assertEquals(1, camera.getParameters().getFocusAreas().size());
        // Type 2 makes the timer, child 1, visible.
        host.call(CAMERA, "changeType", 2);
        assertEquals(View.VISIBLE, view.getChildAt(1).getVisibility());
        host.call(CAMERA, "takeVideoAction", true);
        // After two seconds the second tick has reported a count of 1.
        host.waitFor(2000);
        assertTrue(host.out.contains(CAMERA + ".setEventCallback: {\"data\":1,\"type\":\"recordingTime\"}"));
        // Stopping emits takeVideo and resets the timer text.
        host.call(CAMERA, "stopRecordAction");
        assertEquals("takeVideo", event(CAMERA));
        assertEquals("00:00:00", ((TextView) view.getChildAt(1)).getText().toString());
    }

    @Test
    public void imageViewZoomsWithTwoFingers() throws Exception {
        start(false);
        host.call("velrotor-show-image", "setImageFilePath", media.getRoot() + "/Camera/new.jpg");
        ImageView view = (ImageView) view("velrotor-show-image");
        float fit = view.getImageMatrix().mapRadius(1);
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        // Step 0 puts one finger down at x = 300; later steps add a second finger and move both
        // apart until they sit at 50 and 650, six times the 100 px start gap.
        for (int step = 0; step <= 10; step++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 300 - step * 25;
            at[1].x = 400 + step * 25;
            // Pointer index 1 goes into the action's index bits, above the low byte, so the second
            // finger counts as a new pointer.
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << 8 : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, step * 20, action, step == 0 ? 1 : 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Spreading the fingers must zoom the image past 1.5 times its fitted scale.
        assertTrue(view.getImageMatrix().mapRadius(1) > fit * 1.5);
    }
}
