// The start: runs the app under Robolectric against the SignalServer stand-in, playing the page and the
// consent dialog. mvn -q test -Dtest=BroadcastLauncher -Devent=42 -Duser=7 -Dnick=Alice
package com.fenveto.saishi;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EventPage.class)
public class BroadcastLauncher {

    @Test
    public void run() throws Exception {
        SignalServer server = new SignalServer();
        EventPage page = EventPage.open(server.host());
        System.out.println("页面: " + page.getLastLoadedUrl());
        page.startBroadcast(System.getProperty("event", "42"), Integer.getInteger("user", 7),
                System.getProperty("nick", "Alice"), Activity.RESULT_OK);
        page.await("producing");
        page.bridge().stopBroadcast();
        page.await("closed");
        server.awaitBothClosed();
        server.received.forEach(m -> System.out.println("服务器收到: " + m));
        page.events.forEach(e -> System.out.println("页面收到: " + e));
        server.close();
    }
}
