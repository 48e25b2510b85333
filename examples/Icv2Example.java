/*
 * Drives ICV2SDKWXModule as its uni-app host would, against the platform named by -Dplatform.*. A
 * plain activity hosts a WXSDKInstance, startPlay gets options read from system properties, and
 * the Intent it starts is built into a PlayerActivity by hand. The player is then toggled with
 * switchState twice, sent back, and torn down, while watch samples its private fields each second.
 * A pass-through H.264 decoder registered first counts the frames the player feeds it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alibaba.fastjson.JSONObject;
import com.elrato.icv2_sdk.ICV2SDKWXModule;
import com.elrato.icv2_sdk.PlayerActivity;
import com.elrato.icv2_sdk.R;
import com.melraro.va.VAHelper;
import com.taobao.weex.WXSDKInstance;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import testsupport.RealTime;

/**
 * Does the uni-app host's part for ICV2SDKWXModule: a page whose JS calls startPlay with the
 * options of -Dplatform.* and -Dicv2.* (see README.md), the activity it asks for started as Android
 * would, then switchState twice and backAction, printing what the player does.
 */
@RunWith(RobolectricTestRunner.class)
public class Icv2Example {
    /** Frames through the device's video decoder, here one that passes them on. */
    private final AtomicInteger decoded = new AtomicInteger();

    @Test
    public void run() throws Exception {
        // The video/avc decoder gets 1 << 20 (1,048,576) byte input and output buffers, copies
        // each input to the output unchanged, and counts it in decoded.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            decoded.incrementAndGet();
            out.put(in);
        }));
        try (RealTime clock = new RealTime()) {
            Activity page = Robolectric.buildActivity(Activity.class).setup().get();
            ICV2SDKWXModule module = new ICV2SDKWXModule();
            // Set before startPlay, because the Intent that startPlay starts is looked up on this
            // page afterwards.
            module.mWXSDKInstance = new WXSDKInstance(page);
            JSONObject options = new JSONObject();
            options.put("address", System.getProperty("platform.address"));
            options.put("port", Integer.getInteger("platform.port"));
            options.put("user", System.getProperty("platform.user"));
            options.put("password", System.getProperty("platform.password"));
            options.put("epid", System.getProperty("platform.epid"));
            options.put("fixaddress", Boolean.getBoolean("icv2.fixaddress"));
            options.put("puid", System.getProperty("icv2.puid"));
            options.put("idx", Integer.getInteger("icv2.idx"));
            System.out.println("startPlay " + options);
            module.startPlay(options);

            // Robolectric only records the started Intent, so the player is built from it here and
            // taken from create through resume by setup.
            Intent intent = shadowOf(page).getNextStartedActivity();
            ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
            PlayerActivity player = controller.get();
            watch(player, 3);
            player.switchState();
            System.out.println("switchState -> rendering stopped");
            watch(player, 1);
            player.switchState();
            System.out.println("switchState -> rendering again");
            watch(player, 3);

            player.backAction(null);
            System.out.println("backAction -> finishing: " + player.isFinishing());
            controller.pause().stop();
            // Robolectric does not destroy the surface when the activity stops, so each callback
            // gets surfaceDestroyed by hand before destroy; iterating a copy keeps a callback that
            // unregisters itself from disturbing the loop.
            SurfaceView surface = player.findViewById(R.id.playerSurface);
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks()))
                callback.surfaceDestroyed(surface.getHolder());
            controller.destroy();
            // A non-null mMC after destroy means the player still holds its login.
            System.out.println("destroyed, logged in: " + (field(player, "mMC") != null));
        }
    }

    /** Prints, each second, the login and what the player's stream does (kept private there). */
    private void watch(PlayerActivity player, int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            RealTime.waitFor(() -> false, 1000);
            VAHelper.VABundle bundle = (VAHelper.VABundle) field(player, "mBundle");
            int[] size = new int[2];
            // A non-null mThread is taken to mean rendering; stream details are printed only then,
            // and only with a bundle.
            boolean rendering = field(player, "mThread") != null;
            System.out.println("logged in: " + (field(player, "mMC") != null) + ", rendering: " + rendering
                    + (bundle == null || !rendering ? "" : ", stream state: " + VAHelper.getState(bundle)
                    + (bundle.getVideoSize(size) == 0 ? ", video " + size[0] + "x" + size[1] : ""))
                    + ", frames decoded: " + decoded.get());
        }
    }

    private static Object field(PlayerActivity player, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared by PlayerActivity itself, not inherited ones;
        // setAccessible lifts the private modifier.
        Field field = PlayerActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(player);
    }
}
