/*
 * Stand-in for the Dascom print SDK's connection to a printer (a device driver, not served here).
 * What is written to a printer is kept, in order, in SENT for tests to read.
 */
package com.dascom.print.Transmission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Pipe {

    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<>());

    public void send(String command) {
        SENT.add(command);
    }

    public void close() {
        SENT.add("close");
    }
}
