package com.soldelia.baseradio.interfaces;

import com.soldelia.baseradio.models.Station;

/**
 * Told when a station row is tapped.
 */
public interface OnStationPlayListener {

    /**
     * Receives the station of the tapped row.
     */
    void onStationPlay(Station station);

}
