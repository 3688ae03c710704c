package com.soldelia.baseradio.models;

/**
 * Body of the server's station list and station detail answers: {"stations": [...]}.
 */
public class Stations {

   /**
    * Null until filled in; SplashScreenActivity checks for null before saving.
    */
   private Station[] stations;

   public Station[] getStations() {
      return stations;
   }

}
