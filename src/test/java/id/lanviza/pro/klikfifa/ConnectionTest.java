package id.lanviza.pro.klikfifa;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

/**
 * Checks that each of Connection's four Register calls posts one record to mime_device.php. The
 * text before & becomes the device type or location, the text after it the deviceid, and each
 * record carries code klff and its own action.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Test
    public void deviceRecordsReachTheBackend() throws Exception {
        Backend backend = new Backend(Collections.emptyMap(), Collections.emptyMap());
        backend.start();
        try {
            Connection connection = new Connection();
            connection.RegisterDevice("a1b2c3");
            connection.RegisterDeviceType("phone&a1b2c3");
            connection.RegisterDeviceLocation("Jakarta&a1b2c3");
            connection.RegisterAPILocation("-6.2,106.8&a1b2c3");
            List<JSONObject> records = backend.devices;
            // Records are added on the server's thread, so this polls every 50 ms for up to 10
            // seconds before counting them.
            for (long end = System.currentTimeMillis() + 10000; records.size() < 4 && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
            assertEquals(4, records.size());
            assertEquals("{\"deviceid\":\"a1b2c3\",\"code\":\"klff\",\"action\":\"register\"}", records.get(0).toString());
            assertEquals("{\"deviceid\":\"a1b2c3\",\"code\":\"klff\",\"devicetype\":\"phone\",\"action\":\"devicetype\"}", records.get(1).toString());
            assertEquals("{\"deviceid\":\"a1b2c3\",\"code\":\"klff\",\"location\":\"Jakarta\",\"action\":\"location\"}", records.get(2).toString());
            // The comma in the coordinates stays in location, since only & splits the argument;
            // comparing whole strings checks key order too.
            assertEquals("{\"deviceid\":\"a1b2c3\",\"code\":\"klff\",\"location\":\"-6.2,106.8\",\"action\":\"gapi\"}", records.get(3).toString());
        } finally {
            backend.stop();
        }
    }
}
