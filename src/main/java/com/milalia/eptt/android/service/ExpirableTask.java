/*
 * Abstract TimerService.TimerTask2 subtype that TaskScheduler accepts; it adds no members.
 */
package com.milalia.eptt.android.service;

import app.ptt.network.TimerService;

public abstract class ExpirableTask extends TimerService.TimerTask2 {
}
