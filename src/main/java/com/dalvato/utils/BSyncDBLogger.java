package com.dalvato.utils;

import com.dalvato.sync.client.config.AndroidDBLogger;

/**
 * The sync engine's name for the sync client's log.
 */
public class BSyncDBLogger extends AndroidDBLogger {
}
