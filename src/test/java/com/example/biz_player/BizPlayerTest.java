/*
 * Tests the player's orientation code under Robolectric. The tests feed AccelOrientationJudge
 * synthetic accelerometer samples on a clock the test owns, and record each rotation it proposes
 * with the clock time it was made, so the tests can measure delays. DeviceOrientationJudge runs on
 * the main looper, OrientationMath boundaries are checked directly, and the Host harness drives
 * the biz_player channels end to end. The field now is the shared clock: hold moves it forward 20
 * ms per sample and tests jump it to make gaps, so the steps inside a test depend on their order.
 */
package com.example.biz_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;

import com.velsania.wikibit.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class BizPlayerTest {
    /**
     * Gravity in m/s², the reading of a device at rest; tests multiply it to imitate extra
     * acceleration.
     */
    private static final float G = 9.81f;
    private static final String PLAYER = "biz_player";
    /**
     * One accelerometer backs every synthetic event; the stream test also registers it with the
     * shadow SensorManager so the app finds a default accelerometer.
     */
    private static final Sensor ACCELEROMETER = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /** Proposed rotations, as {rotation, time in ms}. */
    private final List<long[]> proposals = new ArrayList<>();
    /**
     * Test clock in milliseconds, starting at 10 000 so the first proposal can be measured from
     * that time; sample turns it into nanosecond timestamps.
     */
    private long now = 10_000;
    private final AccelOrientationJudge judge = new AccelOrientationJudge(RuntimeEnvironment.getApplication(), () -> 0,
            degrees -> Unit.INSTANCE, rotation -> {
                // Each proposal is stamped with the clock at the moment the judge calls back,
                // which is the time of the sample that caused it.
                proposals.add(new long[] {rotation, now});
                return Unit.INSTANCE;
            });

    /** The accelerometer reads gravity (times g) at the orientation angle and tilt, every 20 ms for the time. */
    private void hold(double angle, double tilt, float g, int ms) {
        // Angle turns gravity within the screen plane and tilt moves it onto z: angle 0, tilt 0
        // gives (0, g, 0), upright; angle 90 gives (g, 0, 0); tilt 90 gives (0, 0, g), flat.
        double a = Math.toRadians(angle);
        double t = Math.toRadians(tilt);
        // One sample every 20 ms, so 300 ms sends 15 samples, stamped from now to now + 280, and
        // leaves now just past the last one.
        for (int elapsed = 0; elapsed < ms; elapsed += 20, now += 20) {
            sample((float) (g * Math.cos(t) * Math.sin(a)), (float) (g * Math.cos(t) * Math.cos(a)), (float) (g * Math.sin(t)));
        }
    }

    private void sample(float x, float y, float z) {
        judge.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ACCELEROMETER).setValues(new float[] {x, y, z})
                .setTimestamp(now * 1_000_000).build());
    }

    /** The time from the given one to the first proposal made at or after it, or -1. */
    private long proposalAfter(long time) {
        // Proposals are stored in time order, so findFirst gives the earliest one; a proposal at
        // 10 060 asked from 10 000 gives 60.
        return proposals.stream().filter(p -> p[1] >= time).mapToLong(p -> p[1] - time).findFirst().orElse(-1);
    }

    @Test
    public void accelJudgeSettlesAndRestartsItsFilterOnAGapOrAZeroSample() {
        // The first upright hold must give exactly one proposal, within 80 ms of the first sample.
        hold(0, 0, G, 300);
        assertEquals(1, proposals.size());
        assertTrue(proposalAfter(10_000) <= 80);
        // A 1 500 ms gap between samples; with the all-zero sample below, the count must reach 3,
        // so the same upright rotation is proposed again after each restart.
        now += 1_500;
        hold(0, 0, G, 300);
        sample(0, 0, 0);
        hold(0, 0, G, 1_000);
        assertEquals(3, proposals.size());
    }

    @Test
    public void accelJudgeKeepsEachRotationsTiltRange() {
        // Each row is {angle, tilt, expected proposals}. The pairs straddle tilt limits: rotation
        // 0 takes 69 but not 72 and -20 but not -28; angle 180 takes 58 but not 62.
        double[][] poses = {{0, 69, 1}, {0, 72, 0}, {0, -20, 1}, {0, -28, 0}, {180, 58, 1}, {180, 62, 0}};
        for (double[] pose : poses) {
            // Resetting, clearing and jumping the clock keep one pose from carrying into the next,
            // so each count belongs to one pose.
            judge.reset(true);
            proposals.clear();
            now += 2_000;
            hold(pose[0], pose[1], G, 300);
            assertEquals("angle " + pose[0] + " tilt " + pose[1], (int) pose[2], proposals.size());
        }
    }

    @Test
    public void accelJudgeStaysOverheadUntilTheTiltIsBackAboveMinus15() {
        hold(0, -50, G, 300);
        // -20 is within rotation 0's range in the test above, yet after -50 it gives nothing for
        // 600 ms; only -10 brings a proposal.
        hold(0, -20, G, 600);
        assertEquals(0, proposals.size());
        hold(0, -10, G, 300);
        assertEquals(1, proposals.size());
    }

    @Test
    public void accelJudgeHoldsOffAfterFlatSwingAccelerationAndTouch() {
        // Tilt 90 puts all of gravity on z, so the device is flat; the turn to 90° that follows
        // must wait at least 480 ms after the flat phase ends.
        hold(0, 90, G, 1_500);
        long flatEnded = now;
        hold(90, 0, G, 1_000);
        assertTrue(proposalAfter(flatEnded) >= 480);

        hold(0, 0, G, 1_000);
        long swingStarted = now;
        // A swing from upright to angle 90 at tilt 60 must not be proposed sooner than 600 ms
        // after the swing starts.
        hold(90, 60, G, 1_500);
        assertTrue(proposalAfter(swingStarted) >= 600);

        now += 1_500;
        // Gravity at 1.6 g for a second: no proposal may fall anywhere in that second, and after
        // it returns to 1 g the next one waits at least 500 ms.
        hold(0, 0, 1.6f * G, 1_000);
        long accelerationEnded = now;
        assertEquals(-1, proposalAfter(accelerationEnded - 1_000));
        hold(0, 0, G, 1_000);
        assertTrue(proposalAfter(accelerationEnded) >= 500);

        // While touched, a held 90° turn is not proposed at all.
        judge.onTouchStart();
        int proposed = proposals.size();
        hold(90, 0, G, 1_000);
        assertEquals(proposed, proposals.size());
        long touchEnded = now;
        // onTouchEnd takes nanoseconds; the proposal must land 500 to 520 ms after it, which is
        // 500 ms plus at most one 20 ms sample step.
        judge.onTouchEnd(touchEnded * 1_000_000);
        hold(90, 0, G, 1_000);
        long delay = proposalAfter(touchEnded);
        assertTrue(delay >= 500 && delay <= 520);
    }

    @Test
    public void deviceJudgeProposesAtOnceUnlessTouchedAndThen500msAfterTheTouch() {
        List<Integer> rotations = new ArrayList<>();
        DeviceOrientationJudge device = new DeviceOrientationJudge(new Handler(Looper.getMainLooper()), rotation -> {
            rotations.add(rotation);
            return Unit.INSTANCE;
        });
        // Sensor type 27 is what this judge reads; each event's first value is taken as a
        // rotation.
        Sensor sensor = ShadowSensor.newInstance(27);
        // Untouched, rotation 1 must be proposed at once.
        device.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {1}).build());
        device.onTouchStart();
        device.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0}).build());
        // normalizeRotation(4) is null in the math test, so 4 is not a rotation; the rotation
        // expected after the touch is 0.
        device.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {4}).build());
        device.onTouchEnd(SystemClock.elapsedRealtimeNanos());
        // Nothing may come at 499 ms after the touch ends; at exactly 500 ms, rotation 0 is
        // proposed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(List.of(1), rotations);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of(1, 0), rotations);
    }

    @Test
    public void orientationMathBoundaries() {
        OrientationMath math = OrientationMath.INSTANCE;
        // Rotations are 0 to 3; anything outside gives null.
        assertNull(math.normalizeRotation(-1));
        assertNull(math.normalizeRotation(4));
        assertEquals(Integer.valueOf(3), math.normalizeRotation(3));
        // Pairs of {angle, nearest rotation}: each rotation owns a 90° span centred on its own
        // multiple of 90, so 315 to 44 is 0, 45 to 134 is 1, 135 is 2, 314 is 3.
        int[][] nearest = {{44, 0}, {45, 1}, {134, 1}, {135, 2}, {314, 3}, {315, 0}, {359, 0}};
        for (int[] angle : nearest) assertEquals(angle[1], math.nearestRotationForOrientationAngle(angle[0]));
        assertTrue(math.isOrientationAngleAcceptable(0, 44, 0));
        // Rotations 1 and 3 accept angles out to 23° short of 90 and 270 (67 and 293), and
        // rotation 2 accepts 135 but not 134; with a third argument of 1, rotation 0 accepts 337.
        assertTrue(math.isOrientationAngleAcceptable(1, 67, 0));
        assertFalse(math.isOrientationAngleAcceptable(1, 66, 0));
        assertTrue(math.isOrientationAngleAcceptable(3, 293, 0));
        assertFalse(math.isOrientationAngleAcceptable(3, 294, 0));
        assertTrue(math.isOrientationAngleAcceptable(0, 337, 1));
        assertTrue(math.isOrientationAngleAcceptable(2, 135, 0));
        assertFalse(math.isOrientationAngleAcceptable(2, 134, 0));
    }

    @Test
    public void orientationStreamSendsMotionAndAllowedRotationsHeldWhileTouched() throws Exception {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ACCELEROMETER);
        Host host = Host.launch(null);
        List<Object> events = host.listen("biz_player/orientation", null);
        // Ten upright samples, 20 ms apart on the main looper: the first event must be motion at 0
        // degrees, followed by a rotation 0 event.
        Host.accelerometer(0, G, 0, 10);
        assertEquals(Map.of("type", "motion", "degrees", 0), events.get(0));
        assertTrue(events.contains(Map.of("type", "rotation", "rotation", 0)));
        host.call(PLAYER, "setFullscreenRotation", Map.of("rotation", 0, "allowedRotations", List.of(0, 3)));
        // x = G is a 90° turn, but 1 is not among the allowed rotations 0 and 3, so 40 samples,
        // 800 ms, bring no rotation 1.
        Host.accelerometer(G, 0, 0, 40);
        assertFalse(events.contains(Map.of("type", "rotation", "rotation", 1)));
        host.call(PLAYER, "setFullscreenTouching", Map.of("touching", true));
        host.call(PLAYER, "setFullscreenRotation", Map.of("rotation", 0, "allowedRotations", List.of(0, 1)));
        // Rotation 1 is now allowed, but touching holds it back; the snapshot reports the touch,
        // committed rotation 0 and the accelerometer as source.
        Host.accelerometer(G, 0, 0, 20);
        assertFalse(events.contains(Map.of("type", "rotation", "rotation", 1)));
        Map<?, ?> snapshot = (Map<?, ?>) host.call(PLAYER, "getOrientationSnapshot", null);
        assertEquals(true, snapshot.get("touching"));
        assertEquals(0, snapshot.get("committedRotation"));
        assertEquals("accelerometer", snapshot.get("sensor"));
        host.call(PLAYER, "setFullscreenTouching", Map.of("touching", false));
        // Once the touch ends, 30 samples (600 ms) are enough for rotation 1 to be sent.
        Host.accelerometer(G, 0, 0, 30);
        assertTrue(events.contains(Map.of("type", "rotation", "rotation", 1)));
        host.cancel("biz_player/orientation");
        // Cancelling the event channel must unregister every sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void fullscreenWindowIsInitializedPresentedAndReset() throws Exception {
        Host host = Host.launch(null);
        WindowManager.LayoutParams attributes = host.controller.get().getWindow().getAttributes();
        // The cutout mode before initializing is kept so the test can check that reset restores
        // it.
        int cutoutMode = attributes.layoutInDisplayCutoutMode;
        assertEquals(true, host.call(PLAYER, "initializeFullscreenWindow", null));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                host.controller.get().getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals(true, host.call(PLAYER, "setFullscreenSystemBarsPresentation", Map.of("presentation", "hidden")));
        // An unknown presentation answers false, while missing arguments answer an
        // invalid_arguments error.
        assertEquals(false, host.call(PLAYER, "setFullscreenSystemBarsPresentation", Map.of("presentation", "sideways")));
        assertEquals("invalid_arguments", ((Host.Failure) host.call(PLAYER, "setFullscreenSystemBarsPresentation", Map.of())).code);
        assertEquals(true, host.call(PLAYER, "resetFullscreenWindow", null));
        assertEquals(cutoutMode, host.controller.get().getWindow().getAttributes().layoutInDisplayCutoutMode);
        // A second reset, with nothing left to reset, answers false, and after the activity is
        // destroyed initializing answers false.
        assertEquals(false, host.call(PLAYER, "resetFullscreenWindow", null));
        host.controller.pause().stop().destroy();
        assertEquals(false, host.call(PLAYER, "initializeFullscreenWindow", null));
    }
}
