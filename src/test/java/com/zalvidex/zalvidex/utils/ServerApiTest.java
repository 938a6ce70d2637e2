/*
 * Checks the server helper without a working server. It covers URI-component encoding, and that a
 * refused connection makes the blocking fetches return null and the async fetch report an error.
 * Pointing SERVER_PROPERTY at port 1 on loopback forces the refusal, and the property is cleared
 * after every test.
 */
package com.zalvidex.zalvidex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    @After
    public void clearSetting() {
        System.clearProperty(ServerApi.SERVER_PROPERTY);
    }

    @Test
    public void encodesReservedCharactersAndNull() {
        // Space, &, =, +, /, ? and # are percent-encoded, and é becomes its two UTF-8 bytes.
        assertEquals("a%20b%26c%3Dd%2B%2F%3F%23%C3%A9", ServerApi.encodeURIComponent("a b&c=d+/?#\u00e9"));
        assertEquals("", ServerApi.encodeURIComponent(null));
    }

    @Test
    public void aRefusedConnectionGivesNullAndTheErrorCallback() throws Exception {
        System.setProperty(ServerApi.SERVER_PROPERTY, "http://127.0.0.1:1");
        assertNull(ServerApi.fetchArray("http://reg.registration.example/myphone_v1/getcountry.php"));
        assertNull(ServerApi.fetchString("http://reg.registration.example/myphone_v1/getcountry.php"));

        // Capacity 1 and a timed poll make the test fail rather than hang if no callback arrives.
        // The error callback reports token 7 and whether the error is a Throwable, giving "7
        // true".
        BlockingQueue<Object> errors = new ArrayBlockingQueue<Object>(1);
        ServerApi.fetchStringAsync("http://reg.registration.example/myphone_v1/getcountry.php", 7, new IFutureCallback<String>() {
            public void futureCallbackSucess(int token, String result) {
                errors.add("success " + result);
            }

            public void futureCallbackError(int token, int errorCode, Object error) {
                errors.add(token + " " + (error instanceof Throwable));
            }
        });
        assertEquals("7 true", errors.poll(10, TimeUnit.SECONDS));
    }
}
