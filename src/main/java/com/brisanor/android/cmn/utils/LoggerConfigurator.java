/*
 * Stores the log path as a system property, then resets logback and runs its automatic
 * configuration again so the new path takes effect.
 */
package com.brisanor.android.cmn.utils;

import android.content.Context;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import org.slf4j.LoggerFactory;

public class LoggerConfigurator {
    private static final String LOG_PATH = "log_path";

    public static String getLogPath() {
        return System.getProperty(LOG_PATH);
    }

    public static void configure(Context context, String logPath) {
        // The property is set before autoConfig so that the configuration can read it through
        // log_path property substitution.
        System.setProperty(LOG_PATH, logPath);

        LoggerContext slf4jContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        ContextInitializer ci = new ContextInitializer(slf4jContext);
        slf4jContext.reset();
        try {
            ci.autoConfig();
        } catch (Exception e) {

        }

    }

}
