/*
 * Size-rolling log4j appender accepting only events whose level exactly equals its threshold, not
 * more severe ones.
 */
package com.obretia.server.util.log4j;

import org.apache.log4j.Priority;
import org.apache.log4j.RollingFileAppender;

public class MyRollingFileAppender extends RollingFileAppender {
    public boolean isAsSevereAsThreshold(Priority priority) {
        return getThreshold().equals(priority);
    }
}
