/*
 * Drives AntManager against AntPlusStandIn the way DataService uses it. A test puts devices on
 * offer, starts searches, connects by device number and feeds readings into the device handles.
 * The anonymous subclass made in setUp writes every callback as one line into seen. take hands
 * back and clears those lines, so each assertion sees exactly the callbacks since the last take,
 * in the order they came.
 */
package com.cyratia.share1.ant;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dsi.ant.plugins.antplus.pcc.PowerMeter;
import com.dsi.ant.plugins.antplus.pcc.k_2;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusStandIn;
import com.dsi.ant.plugins.antplus.pccbase.e_2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AntManagerTest {

    /**
     * Readings appear as "name device value" with the float printed by Java, 72 as "72.0"; device
     * events as "type device event value", so an empty value leaves a trailing space.
     */
    final List<String> seen = new ArrayList<>();
    AntManager ant;

    void data(String name, int deviceNumber, float value) {
        seen.add(name + " " + deviceNumber + " " + value);
    }

    List<String> take() {
        List<String> taken = new ArrayList<>(seen);
        seen.clear();
        return taken;
    }

    @Before
    public void setUp() {
        // Devices are put through static calls and would otherwise carry over from earlier tests.
        AntPlusStandIn.clear();
        // Made as DataService.startAnt makes it.
        ant = new AntManager(RuntimeEnvironment.getApplication()) {
            public void onHeartRate(int deviceNumber, long timeMillis, int bpm, long counter) { data("heartRate", deviceNumber, bpm); }
            public void onRrInterval(int deviceNumber, long timeMillis, float recovery) { data("rr", deviceNumber, recovery); }
            public void onCadence(int deviceNumber, long timeMillis, float rpm) { data("cadence", deviceNumber, rpm); }
            public void onPowerCadence(int deviceNumber, long timeMillis, float rpm) { data("powerCadence", deviceNumber, rpm); }
            public void onPower(int deviceNumber, long timeMillis, float value) { data("power", deviceNumber, value); }
            public void onTorque(int deviceNumber, long timeMillis, float value) { data("torque", deviceNumber, value); }
            public void onSpeed(int deviceNumber, long timeMillis, float value) { data("speed", deviceNumber, value); }
            public void onDistance(int deviceNumber, long timeMillis, float value) { data("distance", deviceNumber, value); }
            public void onTemperature(int deviceNumber, long timeMillis, float value) { data("temperature", deviceNumber, value); }
            public void onDeviceEvent(String deviceType, int deviceNumber, String event, String value) {
                seen.add(deviceType + " " + deviceNumber + " " + event + " " + value);
            }
        };
    }

    @Test
    public void searchesReportEachDeviceOnceAndTheirStops() {
        AntPlusStandIn.put("hrate", 11, "HR");
        AntPlusStandIn.put("power", 22, "PWR");
        ant.start("all");
        AntPlusStandIn.put("cadence", 33, "CAD");
        AntPlusStandIn.put("temp", 44, "TMP");
        AntPlusStandIn.put("hrate", 11, "HR");
        // The second start, after two new devices and hrate 11 again, reports only the two new
        // ones, so each device is reported once.
        ant.start("all");
        assertEquals(asList("hrate 11 device ", "power 22 device ", "cadence 33 device ", "temp 44 device "), take());

        // Stop reports carry device number 0; power's carries the reason given here, the others
        // USER_CANCELLED from the manager's own stops, and power is not reported a second time.
        AntPlusStandIn.stopSearches("power", m0.d_2.CHANNEL_NOT_AVAILABLE);
        ant.stopHrate();
        ant.stop("all");
        assertEquals(asList("power 0 stopped CHANNEL_NOT_AVAILABLE", "hrate 0 stopped USER_CANCELLED",
                "cadence 0 stopped USER_CANCELLED", "temp 0 stopped USER_CANCELLED"), take());
    }

    @Test
    public void heartRateSensorDeliversUntilItDies() {
        AntPlusStandIn.put("hrate", 11, "HR");
        ant.start("hrate");
        ant.connectHrate("11");
        k_2 hr = (k_2) AntPlusStandIn.handle(11);
        hr.feedHeartRate(1000, 72, k_2.d_2.LIVE_DATA);
        // The beat yields one rr callback of 1024.0 after the heart rate.
        hr.feedBeat(1000, 72, 5, 3072, 2048);
        // A zero-detected status comes through as a heart rate of 0.
        hr.feedHeartRate(2000, 72, k_2.d_2.HEART_RATE_ZERO_DETECTED);
        hr.feedOperatingTime(2000, 3600);
        // After the DEAD state the handle is released, and the reading fed next produces no
        // callback.
        hr.feedState(m0.b_2.DEAD);
        hr.feedHeartRate(3000, 80, k_2.d_2.LIVE_DATA);
        ant.update();
        assertEquals(asList("hrate 11 device ", "hrate 11 connected ", "heartRate 11 72.0", "rr 11 1024.0",
                "heartRate 11 0.0", "hrate 11 operating_time 3600", "hrate 11 state DEAD"), take());
        assertTrue(hr.isReleased());
    }

    @Test
    public void powerMeterDeliversAndTakesRequests() {
        AntPlusStandIn.put("power", 22, "PWR");
        ant.start("power");
        ant.connectPower("22");
        // Discards the events so far.
        take();
        PowerMeter meter = (PowerMeter) AntPlusStandIn.handle(22);
        meter.feed("power", 1000, 250f);
        meter.feed("cadence", 1000, 90f);
        meter.feedTorque(1000, 20f);
        // Both requests are answered as SUCCESS events, after the readings fed before them.
        ant.calibratePower();
        ant.setAutoZero(true);
        ant.update();
        ant.disconnectPower();
        meter.feed("power", 2000, 300f);
        // The connected event comes after the request results, and the power fed after
        // disconnectPower produces nothing.
        assertEquals(asList("power 22 250.0", "powerCadence 22 90.0", "torque 22 2.5", "power 22 calibration SUCCESS",
                "power 22 auto_zero SUCCESS", "power 22 connected ", "power 22 disconnected "), take());
        // The auto-zero request reached the meter itself.
        assertTrue(meter.autoZero);
    }

    @Test
    public void speedCadenceAndTemperatureSensorsDeliverAndARefusedAccessFails() {
        AntPlusStandIn.put("cadence", 33, "CAD");
        AntPlusStandIn.put("temp", 44, "TMP");
        AntPlusStandIn.put("hrate", 55, "HR");
        // Access to device 55 is refused with OTHER_FAILURE, which arrives as a connect_failed
        // event while the other two sensors still connect and deliver.
        AntPlusStandIn.refuse(55, m0.d_2.OTHER_FAILURE);
        ant.start("all");
        take();
        ant.connectCadence("33");
        ant.connectTemp("44");
        ant.connectHrate("55");
        // Handle 33 gives cadence, speed and distance, each as its own callback for device 33.
        e_2 cadence = AntPlusStandIn.handle(33);
        cadence.feed("cadence", 1000, 80f);
        cadence.feed("speed", 1000, 36f);
        cadence.feed("distance", 1000, 1200f);
        AntPlusStandIn.handle(44).feed("temperature", 1000, 21.5f);
        assertEquals(asList("cadence 33 connected ", "temp 44 connected ", "hrate 55 connect_failed OTHER_FAILURE",
                "cadence 33 80.0", "speed 33 36.0", "distance 33 1200.0", "temperature 44 21.5"), take());
    }
}
