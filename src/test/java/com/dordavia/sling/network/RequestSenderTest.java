/*
 * Sends a request to a port nothing listens on and checks that the reply posted on channel 3 for
 * the caller's event id carries status 1.
 */
package com.dordavia.sling.network;

import android.os.Looper;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestSenderTest {

    @Test
    public void unreachableServerGivesStatusOne() throws Exception {
        // Binding port 0 and closing the socket at once gives a local port that was just free, so
        // the connection is refused.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        final ApiResponse[] reply = new ApiResponse[1];
        EventListener listener = new EventListener() {
            @Override
            public int eventNotify(int eventId, Object data) {
                // Only event 9901 is captured; other events on the channel get a different return
                // value.
                if (eventId == 9901) {
                    reply[0] = (ApiResponse) data;
                    return 1;
                }
                return 3;
            }
        };
        EventBus.getInstance().getChannel(3).register(listener, 2000);

        RequestSender.send("http://localhost:" + port + "/api/otp/request", "{}", new HashMap<String, String>(), 9901, false, true);

        // Polls for up to 10 seconds, idling the main looper so the reply is delivered. The
        // listener is unregistered before asserting, so it is removed even if no reply came.
        long end = System.currentTimeMillis() + 10000;
        while (reply[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        EventBus.getInstance().getChannel(3).unregister(listener);
        assertNotNull(reply[0]);
        assertEquals(1, reply[0].getStatus());
    }
}
