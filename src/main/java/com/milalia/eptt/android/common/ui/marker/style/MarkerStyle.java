/*
 * Fills the inherited LED patterns with a color and two timing values each. Floor idle and taken,
 * registering, config and provision use green; floor granted, idle emergency, network offline and
 * PTT use red.
 */
package com.milalia.eptt.android.common.ui.marker.style;

import android.graphics.Color;

import com.milalia.eptt.android.common.ui.notification.LedPatterns;

public class MarkerStyle extends LedPatterns {
    
    public MarkerStyle() {
        super();
        
        setPattern(floorIdlePattern, Color.GREEN, 600, 600);
        setPattern(floorTakenPattern, Color.GREEN, 400, 400);
        setPattern(floorGrantedPattern, Color.RED, 400, 400);
        setPattern(floorIdleEmergencyPattern, Color.RED, 800, 800);
        
        setPattern(registeringPattern, Color.GREEN, 600, 600);
        setPattern(configPattern, Color.GREEN, 1000, 500);
        setPattern(provisionPattern, Color.GREEN, 600, 600);
        setPattern(networkOfflinePattern, Color.RED, 600, 600);
        
        setPattern(pttPattern, Color.RED, 500, 500);
    }
}
